/*
 * Retry button shown when the episode image fails to download. It restarts the whole download
 * chain from the show image, using the episode info and callbacks kept in the show stage, and then
 * closes the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryEpisodeDownloadClickListener implements DialogInterface.OnClickListener {
    final DownloadEpisodeImageCallback episode;

    RetryEpisodeDownloadClickListener(DownloadEpisodeImageCallback episode) {
        this.episode = episode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadShowImageCallback show = episode.show;
        show.activity.downloadEpisode(show.info, show.userHasBought, show.renewalCallback);
        dialog.dismiss();
    }
}
