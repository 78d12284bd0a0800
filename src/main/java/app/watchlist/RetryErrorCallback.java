/*
 * Result of a fresh download started from the menu's try-again item when no download record
 * existed. While the hosting activity is alive, it posts the status to a RetryErrorRunnable on the
 * UI thread.
 */
package app.watchlist;

import android.app.Activity;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.downloads.notify.RenewalCallback;

class RetryErrorCallback implements RenewalCallback {

    final DownloadMenuItemClickListener menuListener;

    RetryErrorCallback(DownloadMenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onResult(boolean status, String message, WakaDownloadData data) {
        if ((Activity) menuListener.adapter.context == null || ((Activity) menuListener.adapter.context).isFinishing()) {
            return;
        }
        ((Activity) menuListener.adapter.context).runOnUiThread(new RetryErrorRunnable(this, status));
    }
}
