/*
 * Retry button of EpisodeInfoCallback's dialogs: it requests the episode download again through
 * requestDownload, which passes false as userHasBought, and then closes the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryDownloadClickListener implements DialogInterface.OnClickListener {
    final EpisodeInfoCallback owner;

    RetryDownloadClickListener(EpisodeInfoCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.requestDownload(owner.episodeId, owner.renewalCallback);
        dialog.dismiss();
    }
}
