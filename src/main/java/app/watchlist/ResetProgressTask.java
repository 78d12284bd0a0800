/*
 * Runs on the UI thread when a row's download animation ends. It swaps the animation for the
 * ic_stop icon, shows the progress bar at zero, and clears the row's downloadFlags slot so
 * DownloadClickListener starts a download again on the next click.
 */
package app.watchlist;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import wakanimapp.wakanimapp.R;

class ResetProgressTask implements Runnable {

    final DownloadAnimationListener listener;

    ResetProgressTask(DownloadAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.progressBar.setVisibility(View.VISIBLE);
        listener.progressBar.setProgress(0);
        listener.downloadAnim.setVisibility(View.GONE);
        listener.adapter.downloadFlags[listener.position] = false;
        listener.dtrIcon.setImageDrawable(ContextCompat.getDrawable((Activity) listener.adapter.context, R.drawable.ic_stop));
        listener.dtrIcon.setVisibility(View.VISIBLE);
    }
}
