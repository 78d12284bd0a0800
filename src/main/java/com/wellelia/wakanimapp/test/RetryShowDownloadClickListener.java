/*
 * Retry button shown when the show image fails to download. It runs downloadEpisode again with the
 * same episode info, purchase flag and renewal callback, and then closes the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryShowDownloadClickListener implements DialogInterface.OnClickListener {
    final DownloadShowImageCallback show;

    RetryShowDownloadClickListener(DownloadShowImageCallback show) {
        this.show = show;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        show.activity.downloadEpisode(show.info, show.userHasBought, show.renewalCallback);
        dialog.dismiss();
    }
}
