/*
 * Forwards WakaDownloader events for one new download to the caller's RenewalCallback. An event
 * reports failure with its error text, and an update reports success with an empty error; both
 * pass the download data along.
 */
package com.wellelia.wakanimapp.test;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.downloads.notify.DownloadEventListener;

class DownloadResultCallback extends DownloadEventListener {
    final DownloadEpisodeImageCallback episode;

    DownloadResultCallback(DownloadEpisodeImageCallback episode) {
        this.episode = episode;
    }

    @Override
    public void onDownloadEvent(String err, WakaDownloadData data) {
        episode.show.renewalCallback.onResult(false, err, data);
    }

    @Override
    public void onDownloadUpdated(WakaDownloadData data) {
        episode.show.renewalCallback.onResult(true, "", data);
    }
}
