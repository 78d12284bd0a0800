/*
 * Rebinds one row's progress bar, download animation and icon through the adapter's
 * DownloadStateListener, using the record read after a licence renewal. The record is null if the
 * downloader has none for the episode.
 */
package app.watchlist;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

class RenewLicenceRunnable implements Runnable {

    final RenewLicenceCallback callback;
    final WakaDownloadData downloadData;

    RenewLicenceRunnable(RenewLicenceCallback callback, WakaDownloadData downloadData) {
        this.callback = callback;
        this.downloadData = downloadData;
    }

    @Override
    public void run() {
        callback.menuListener.adapter.downloadListener.bindDownloadState(downloadData, callback.menuListener.dtrProgress, callback.menuListener.downloadAnim, callback.menuListener.dtrIcon);
    }
}
