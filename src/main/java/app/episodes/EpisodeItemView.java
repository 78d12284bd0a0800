/*
 * Builds one episode card and wires its taps. The constructor fills the image, the titles and the
 * watch progress, and sets the download controls to their idle look in which only the animation is
 * visible. It also registers this episode's end listener in the shared array. If WakaDownloader
 * already knows a download for the episode, the constructor hands the controls to the
 * DownloadActionListener at once. Tapping the animation runs requestDownload, which asks the
 * activity to log in and download, and the reply comes back on the UI thread through
 * onDownloadResult.
 */
package app.episodes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.downloads.notify.RenewalCallback;
import wakanimapp.wakanimapp.R;

/**
 * The card of one episode in a home carousel: image, show name, episode number, watch progress, a
 * menu button and the download controls (pb_dtr, iv_dtr, download_anim_view). A tap plays the
 * episode; the download animation starts a download, and its state is drawn by the
 * DownloadActionListener. animatorListeners[relativeIndex] and followedStates[relativeIndex] are
 * this episode's slots: its animation listener and its "download request pending" flag.
 */
public class EpisodeItemView {

    public interface EpisodeMenuListener {
        void showEpisodeMenu(View anchor, CatalogueEpisodeItemExtendedInformation episode, View row);
    }

    public interface DownloadActionListener {
        void startDownload(WakaDownloadData downloadData, ProgressBar progressBar, LottieAnimationView animationView, ImageView iconView);
    }

    private final Context context;
    private final CatalogueEpisodeItemExtendedInformation episode;
    private final DownloadActionListener downloadActionListener;
    private final int relativeIndex;
    /**
     * This array and followedStates are shared with the other cards of the carousel. This card
     * reads and writes only its relativeIndex slot, and only after a bounds check.
     */
    private final Animator.AnimatorListener[] animatorListeners;
    private final Boolean[] followedStates;
    private final View view;
    private final ProgressBar dtrProgress;
    private final ImageView dtrIcon;
    private final LottieAnimationView downloadAnim;

    public EpisodeItemView(Context context, final CatalogueEpisodeItemExtendedInformation episode,
                           final EpisodeMenuListener menuListener, DownloadActionListener downloadActionListener,
                           int relativeIndex, Animator.AnimatorListener[] animatorListeners,
                           Boolean[] followedStates, User user) {
        this.context = context;
        this.episode = episode;
        this.downloadActionListener = downloadActionListener;
        this.relativeIndex = relativeIndex;
        this.animatorListeners = animatorListeners;
        this.followedStates = followedStates;

        // The view is inflated without a parent, so whoever adds the card sets its layout params.
        view = LayoutInflater.from(context).inflate(R.layout.home_episode_item, null, false);

        ImageView image = view.findViewById(R.id.iv_episode);
        RequestOptions options = new RequestOptions()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_placeholder_land))
                .priority(Priority.HIGH);
        Glide.with(context)
                .load(episode.getTrueImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(options)
                .into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        TextView title = view.findViewById(R.id.tv_episode_show);
        title.setText(episode.getShow().getName());
        TextView number = view.findViewById(R.id.tv_episode_number);
        number.setText(context.getString(R.string.home_episode_number, String.valueOf(episode.getNumero())));
        // The medium typeface is applied only when the host is a WelleliaActivity that has one
        // loaded; otherwise the layout's font stays.
        if (context instanceof WelleliaActivity && ((WelleliaActivity) context).mediumTypeface != null) {
            title.setTypeface(((WelleliaActivity) context).mediumTypeface);
        }

        // Watch progress, shown only when both values are known and non-zero.
        ProgressBar watchProgress = view.findViewById(R.id.wpb_episode);
        Integer playTime = episode.getPlayTime();
        Integer duration = episode.getDuration();
        // INVISIBLE rather than GONE keeps the bar's space, so a card is the same height with or
        // without progress.
        if (playTime == null || duration == null || playTime == 0 || duration == 0) {
            watchProgress.setVisibility(View.INVISIBLE);
        } else {
            // The result is an integer percent: playTime 600 and duration 1440 give 600*100/1440 =
            // 41. The zero check above keeps this from dividing by zero.
            watchProgress.setProgress(playTime * 100 / duration);
            watchProgress.setVisibility(View.VISIBLE);
        }

        ImageButton menuButton = view.findViewById(R.id.ib_episode_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuListener.showEpisodeMenu(v, episode, view);
            }
        });

        dtrProgress = view.findViewById(R.id.pb_dtr);
        dtrIcon = view.findViewById(R.id.iv_dtr);
        downloadAnim = view.findViewById(R.id.download_anim_view);
        // Every new card starts with the progress bar and icon hidden and the download animation
        // visible at its first frame.
        dtrProgress.setProgress(0);
        dtrProgress.setVisibility(View.GONE);
        dtrIcon.setVisibility(View.GONE);
        downloadAnim.setProgress(0);
        downloadAnim.setVisibility(View.VISIBLE);

        // When the animation runs out before the reply, the card goes back to its idle look and a
        // new download may be asked for.
        if (relativeIndex < animatorListeners.length) {
            animatorListeners[relativeIndex] = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAlive()) {
                        resetDownloadViews();
                    }
                }
            };
        }
        downloadAnim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDownload();
            }
        });

        // A download already known for this episode shows its state at once.
        WakaDownloader downloader = WakaDownloader.getInstance();
        // When there is no downloader instance or no known download, the card stays in its idle
        // look.
        WakaDownloadData existing = downloader != null ? downloader.getDownloadData(episode.getId()) : null;
        if (existing != null) {
            downloadActionListener.startDownload(existing, dtrProgress, downloadAnim, dtrIcon);
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Callbacks that arrive after the host activity began finishing, or on a context that is not
     * an Activity, leave the views untouched.
     */
    private boolean isAlive() {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /**
     * The context must be a WelleliaActivity, because playback and the Activity argument both come
     * from it.
     */
    private void play() {
        ((WelleliaActivity) context).playEpisode((Activity) context, episode.getId(), episode.getPlayTime(),
                episode.getDuration(), episode.getTags(), episode.isAlreadyBought(), episode.isHaveFree(),
                episode.isHaveSVOD());
        // Once playback has started, a download already known for the episode has its controls
        // bound again through the listener.
        WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(episode.getId());
        if (downloadData != null) {
            downloadActionListener.startDownload(downloadData, dtrProgress, downloadAnim, dtrIcon);
        }
    }

    /**
     * Starts the download unless one is already asked for this episode; the animation plays until
     * the reply.
     */
    private void requestDownload() {
        // A new tap is ignored while the animation plays or while this slot's flag says a request
        // is out. A null slot counts as not pending.
        boolean pending = relativeIndex < followedStates.length && Boolean.TRUE.equals(followedStates[relativeIndex]);
        if (downloadAnim.isAnimating() || pending) {
            return;
        }
        // The listener is attached only for this request, so an animation that ends before the
        // reply resets the card to its idle look.
        if (relativeIndex < animatorListeners.length && animatorListeners[relativeIndex] != null) {
            downloadAnim.addAnimatorListener(animatorListeners[relativeIndex]);
        }
        downloadAnim.playAnimation();
        if (relativeIndex < followedStates.length) {
            // The flag is set before the request goes out. It is cleared by resetDownloadViews or
            // by a failed reply.
            followedStates[relativeIndex] = Boolean.TRUE;
        }
        ((WelleliaActivity) context).ensureLoggedInAndDownload(episode.getId(), episode.isAlreadyBought(),
                new RenewalCallback() {
                    @Override
                    public void onResult(final boolean success, String message, final WakaDownloadData data) {
                        // Replies that arrive after the activity began finishing are dropped.
                        // Other replies are moved to the main thread through runOnUiThread before
                        // any view changes.
                        if (!isAlive()) {
                            return;
                        }
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onDownloadResult(success, data);
                            }
                        });
                    }
                });
    }

    private void onDownloadResult(boolean success, WakaDownloadData data) {
        // The end listener is removed before cancelAnimation, because a cancelled animator also
        // reports its end and would otherwise reset the card over the result.
        if (relativeIndex < animatorListeners.length && animatorListeners[relativeIndex] != null) {
            downloadAnim.removeAnimatorListener(animatorListeners[relativeIndex]);
        }
        downloadAnim.cancelAnimation();
        dtrProgress.setProgress(0);
        // On success the controls pass to the listener and the pending flag stays set. On failure,
        // or on success without data, the flag is cleared and only the error icon stays visible.
        if (success && data != null) {
            downloadActionListener.startDownload(data, dtrProgress, downloadAnim, dtrIcon);
        } else {
            if (relativeIndex < followedStates.length) {
                followedStates[relativeIndex] = Boolean.FALSE;
            }
            downloadAnim.setVisibility(View.GONE);
            dtrProgress.setVisibility(View.GONE);
            dtrIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_error));
            dtrIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Idle look after the animation ran out with no reply: an empty progress bar and a stop icon,
     * with the pending flag cleared so requestDownload no longer treats this slot as pending.
     */
    private void resetDownloadViews() {
        dtrProgress.setProgress(0);
        dtrProgress.setVisibility(View.VISIBLE);
        downloadAnim.setVisibility(View.GONE);
        if (relativeIndex < followedStates.length) {
            followedStates[relativeIndex] = Boolean.FALSE;
        }
        dtrIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stop));
        dtrIcon.setVisibility(View.VISIBLE);
    }
}
