/*
 * Error path of a licence renewal started from the download menu. While the hosting activity is
 * alive, it posts the status to a RenewErrorRunnable on the UI thread, which marks the row failed
 * when the status is false.
 */
package app.watchlist;

import android.app.Activity;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.downloads.notify.RenewalCallback;

class RenewErrorCallback implements RenewalCallback {

    final DownloadMenuItemClickListener menuListener;

    RenewErrorCallback(DownloadMenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onResult(boolean status, String message, WakaDownloadData data) {
        if ((Activity) menuListener.adapter.context == null || ((Activity) menuListener.adapter.context).isFinishing()) {
            return;
        }

        ((Activity) menuListener.adapter.context).runOnUiThread(new RenewErrorRunnable(this, status));
    }
}
