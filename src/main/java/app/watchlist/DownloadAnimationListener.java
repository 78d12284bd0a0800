/*
 * Animator listener tied to one watchlist row's download animation. When the animation ends and
 * the hosting activity is still alive, it posts a ResetProgressTask to the UI thread, which reads
 * these fields to restore the row's progress bar, icon and download flag.
 */
package app.watchlist;

import android.animation.Animator;
import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;

/** Reset download indicator after animation is done. */
class DownloadAnimationListener implements Animator.AnimatorListener {

    final WatchlistAdapter adapter;
    final ProgressBar progressBar;
    final LottieAnimationView downloadAnim;
    final int position;
    final ImageView dtrIcon;

    DownloadAnimationListener(WatchlistAdapter adapter, ProgressBar progressBar, LottieAnimationView downloadAnim, int position, ImageView dtrIcon) {
        this.adapter = adapter;
        this.progressBar = progressBar;
        this.downloadAnim = downloadAnim;
        this.position = position;
        this.dtrIcon = dtrIcon;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The check comes before posting because the adapter's context is cast to Activity, and a
        // finishing activity's views need no reset.
        if ((Activity) adapter.context == null || ((Activity) adapter.context).isFinishing()) {
            return;
        }
        ((Activity) adapter.context).runOnUiThread(new ResetProgressTask(this));
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
