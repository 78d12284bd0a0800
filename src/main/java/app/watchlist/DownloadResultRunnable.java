/*
 * Stops a row's download animation once the download request reports back. On failure it switches
 * the row to the error icon and frees its downloadFlags slot so a new click can start again.
 */
package app.watchlist;

import android.view.View;

import androidx.core.content.ContextCompat;

import wakanimapp.wakanimapp.R;

class DownloadResultRunnable implements Runnable {

    final DownloadResultCallback callback;
    final boolean success;

    DownloadResultRunnable(DownloadResultCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        // The listener is detached first so that stopping the animation here cannot queue a
        // ResetProgressTask over the state set below.
        callback.clickListener.downloadAnim.removeAnimatorListener(callback.clickListener.adapter.animationListeners[callback.clickListener.position]);
        callback.clickListener.downloadAnim.pauseAnimation();
        callback.clickListener.downloadAnim.cancelAnimation();
        if (!success) {
            callback.clickListener.downloadAnim.setVisibility(View.GONE);
            callback.clickListener.adapter.downloadFlags[callback.clickListener.position] = false;
            callback.clickListener.dtrIcon.setVisibility(View.VISIBLE);
            callback.clickListener.dtrIcon.setImageDrawable(ContextCompat.getDrawable(callback.clickListener.adapter.context, R.drawable.ic_error));
            callback.clickListener.dtrProgress.setVisibility(View.GONE);
        }
        // On success only the progress is zeroed. The flag stays true, so further clicks on the
        // animation start nothing.
        callback.clickListener.dtrProgress.setProgress(0);
    }
}
