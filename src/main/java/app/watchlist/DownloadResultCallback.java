/*
 * Receives the result of a download started by DownloadClickListener. While the hosting activity
 * is alive, it passes only the status to a DownloadResultRunnable on the UI thread, which updates
 * the row's views.
 */
package app.watchlist;

import android.app.Activity;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.downloads.notify.RenewalCallback;

class DownloadResultCallback implements RenewalCallback {

    final DownloadClickListener clickListener;

    DownloadResultCallback(DownloadClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(boolean status, String message, WakaDownloadData data) {
        if ((Activity) clickListener.adapter.context == null || ((Activity) clickListener.adapter.context).isFinishing()) {
            return;
        }
        ((Activity) clickListener.adapter.context).runOnUiThread(new DownloadResultRunnable(this, status));
    }
}
