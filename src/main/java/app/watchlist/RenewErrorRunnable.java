/*
 * Runs on the UI thread after a licence renewal error. Only when the status is false, it hides the
 * download animation, clears the row's downloadFlags slot so a download can start again, and shows
 * the error icon in place of the progress bar.
 */
package app.watchlist;

import android.view.View;

import androidx.core.content.ContextCompat;

import wakanimapp.wakanimapp.R;

class RenewErrorRunnable implements Runnable {

    final RenewErrorCallback callback;
    final boolean success;

    RenewErrorRunnable(RenewErrorCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (!success) {
            callback.menuListener.downloadAnim.setVisibility(View.GONE);
            callback.menuListener.adapter.downloadFlags[callback.menuListener.position] = false;
            callback.menuListener.dtrIcon.setVisibility(View.VISIBLE);
            callback.menuListener.dtrIcon.setImageDrawable(ContextCompat.getDrawable(callback.menuListener.adapter.context, R.drawable.ic_error));
            callback.menuListener.dtrProgress.setVisibility(View.GONE);
        }
    }
}
