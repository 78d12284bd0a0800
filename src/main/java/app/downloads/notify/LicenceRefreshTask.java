/*
 * Repaints one row's download progress bar and icon from a download record read after the licence
 * renewal, using the adapter's DownloadViewUpdater; it is posted to the UI thread so the views are
 * changed there.
 */
package app.downloads.notify;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

class LicenceRefreshTask implements Runnable {

    final RenewLicenceCallback callback;
    final WakaDownloadData data;

    LicenceRefreshTask(RenewLicenceCallback callback, WakaDownloadData data) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {
        EpisodeAdapter.DownloadViewUpdater listener = callback.popupListener.adapter.updateListener;
        listener.updateItemViews(data, callback.popupListener.progressBar, callback.popupListener.dtrIcon);
    }
}
