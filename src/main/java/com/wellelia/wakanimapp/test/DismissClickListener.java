/*
 * Dialog button listener whose click only dismisses the dialog. DownloadEpisodeImageCallback uses
 * it as the cancel button of its retry dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(DownloadEpisodeImageCallback episode) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
