/*
 * Click handler for a row's download animation view that starts at most one download per row. It
 * plays the animation, marks the row's slot in the adapter's downloadFlags, and asks the activity
 * to log in if needed and download the episode. A DownloadResultCallback reports the outcome.
 */
package app.watchlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.WelleliaActivity;

class DownloadClickListener implements View.OnClickListener {

    final WatchlistAdapter adapter;
    final int position;
    final LottieAnimationView downloadAnim;
    final SmallEpisodeViewModel model;
    final ImageView dtrIcon;
    final ProgressBar dtrProgress;

    DownloadClickListener(WatchlistAdapter adapter, int position, LottieAnimationView downloadAnim, SmallEpisodeViewModel model, ImageView dtrIcon, ProgressBar dtrProgress) {
        this.adapter = adapter;
        this.position = position;
        this.downloadAnim = downloadAnim;
        this.model = model;
        this.dtrIcon = dtrIcon;
        this.dtrProgress = dtrProgress;
    }

    @Override
    public void onClick(final View v) {
        // Attaches the row's stored DownloadAnimationListener so the animation's end resets the
        // row. The slot is null when getView has not filled it since setEpisodes last allocated
        // the arrays.
        if (adapter.animationListeners[position] != null) {
            downloadAnim.addAnimatorListener(adapter.animationListeners[position]);
        }
        // Start the download unless one is already running for this item
        if (!downloadAnim.isAnimating() && !adapter.downloadFlags[position]) {
            downloadAnim.playAnimation();
            adapter.downloadFlags[position] = true;
            ((WelleliaActivity) adapter.context).ensureLoggedInAndDownload(model.getEpisodeId(), model.isAlreadyBought(), new DownloadResultCallback(this));
        }
    }
}
