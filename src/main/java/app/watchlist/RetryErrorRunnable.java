/*
 * Stops the row's download animation after a try-again download reports back. On failure it shows
 * the error icon, hides the animation and progress bar, and clears the row's downloadFlags slot.
 */
package app.watchlist;

import android.view.View;

import androidx.core.content.ContextCompat;

import wakanimapp.wakanimapp.R;

class RetryErrorRunnable implements Runnable {

    final RetryErrorCallback callback;
    final boolean success;

    RetryErrorRunnable(RetryErrorCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        // The stored animation listener is detached before stopping, so this stop cannot queue a
        // ResetProgressTask over the failure state below.
        callback.menuListener.downloadAnim.removeAnimatorListener(callback.menuListener.adapter.animationListeners[callback.menuListener.position]);
        callback.menuListener.downloadAnim.pauseAnimation();
        callback.menuListener.downloadAnim.cancelAnimation();
        if (!success) {
            callback.menuListener.downloadAnim.setVisibility(View.GONE);
            callback.menuListener.adapter.downloadFlags[callback.menuListener.position] = false;
            callback.menuListener.dtrIcon.setVisibility(View.VISIBLE);
            callback.menuListener.dtrIcon.setImageDrawable(ContextCompat.getDrawable(callback.menuListener.adapter.context, R.drawable.ic_error));
            callback.menuListener.dtrProgress.setVisibility(View.GONE);
        }
    }
}
