/*
 * Shows one show's detail screen inside the hosting activity. onCreateView binds the views, reads
 * the show id from the activity's intent extras and calls loadShow, whose web-client callback
 * parses the JSON into a collection model and fills the header, rating, synopsis, resume button
 * and season spinner. Choosing a season, or a load that keeps at least one season, posts
 * EpisodeListUpdater. That task rebuilds one row per episode whose two bought flags are both true,
 * and tags each row with the episode's position in the season's list. Download events from the
 * downloader singleton, the row buttons and the popup menus all end in updateDownloadView, which
 * finds a row by that tag when no views are passed in. The download listener is registered in
 * onCreateView, removed on pause or stop and added back on resume, with paused tracking which of
 * those states it is in.
 */
package app.ui.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.offline.Download;
import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.common.models.PublicCollectionEpisodeItem;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.common.models.PublicCollectionSeason;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.EpisodeDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.override.WakaMaterialBetterSpinner;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import callbacks.EpisodeCallback;
import app.dialogs.DialogHelper;
import com.squareup.picasso.Callback;
import app.downloads.notify.DownloadsListener;
import app.downloads.notify.RenewalCallback;
import toasts.ToastManager;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.shts.android.library.TriangleLabelView;

import wakanimapp.wakanimapp.R;

/**
 * The state kept here is shared by the load callback, the row builder and the download handlers.
 * The seasons, episodes and per-position arrays must stay in step, because the handlers index them
 * by an episode's position in the selected season.
 */
public class ShowDetailFragment extends Fragment {

    /**
     * Id of the show, read from the intent extras. It stays 0 when none was given, and then
     * loadShowData sends no request and toggleWatchlist does nothing.
     */
    private int showId = 0;
    /**
     * Guard for the watchlist toggle. It is false while an add or remove request is pending, so
     * taps in that time do nothing, and WatchlistCallback sets it back to true whatever the result
     * is.
     */
    private boolean needsRefresh;
    /**
     * Host activity captured in onCreateView. The row builder returns early while it is null, and
     * much of the code casts it to the app's activity class to reach typefaces, playback and
     * downloads.
     */
    Activity activity;
    /**
     * Web client taken from the hosting activity. It sends the show and watchlist requests, and
     * its gson instance parses the show JSON.
     */
    WelleliaWebClient webClient;
    private Button watchlistButton;
    /**
     * On phones headerImage is taken from the activity's layout and on tablets from this
     * fragment's view. episodeImage is reassigned by every row that is built, so it only ever
     * holds the last row's image.
     */
    ImageView headerImage, episodeImage;
    TextView titleView, seasonNumberView, descriptionView, spotlightView, seasonView;
    LinearLayout continueWatchingLayout, episodeListContainer, emptyLayout, detailWrapper;
    TextView continueWatchingText, emptyMessageView;
    ProgressBar continueWatchingProgress;
    RatingBar ratingBar;
    Button resumeButton,retryButton;

    /**
     * Last known watchlist membership. It is set from the loaded show and flipped only when an add
     * or remove request returns OK.
     */
    boolean inWatchlist;

    /**
     * Episodes of the selected season as last rendered. A position in this list matches the row
     * tag suffix and the slots in downloadAnimListeners and downloadInProgress.
     */
    ArrayList<PublicCollectionEpisodeItem> episodes;
    /**
     * Helper built on the activity. Here it is used only for its tablet check, which decides tag
     * sizes and where the header image is found.
     */
    DialogHelper layoutHelper;
    /**
     * Seasons kept after a load, only those with at least one bought episode. They are in the same
     * order as the spinner entries, so a spinner position indexes this list directly.
     */
    ArrayList<PublicCollectionSeason> seasons;


    WakaMaterialBetterSpinner seasonSpinner;

    private DownloadsListener downloadListener;

    // Whether the download listener is currently unregistered
    private boolean paused = false;

    // Layouts of the displayed episodes
    private ArrayList<LinearLayout> episodeLayouts;

    /**
     * One listener per episode position, reallocated with each rebuild. A slot stays null when its
     * row has no download controls or when the episode was skipped.
     */
    Animator.AnimatorListener downloadAnimListeners[];
    /**
     * Flag per position, set when a download start is tapped. It is cleared when the animation
     * ends, when the start fails, or when updateDownloadView receives a real download state for
     * that episode.
     */
    Boolean downloadInProgress[]; // To avoid animation when clicking repeatedly
    /**
     * Spinner position of the shown season. It is reset to 0 in onCreateView and by a reload that
     * leaves fewer seasons; otherwise it survives reloads.
     */
    int selectedSeasonIndex = 0;
    /**
     * User record looked up in onCreateView. While it is null, the watchlist button and every
     * row's download controls are hidden.
     */
    User user = null;
    LottieAnimationView loaderAnimation;

    /**
     * Opens the rating dialog with this fragment as its target and request code 300, so the chosen
     * rating comes back through onActivityResult.
     */
    final void showRatingDialog(int id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ShowRatingDialogFragment dialogFragment = ShowRatingDialogFragment.newInstance(id);
        dialogFragment.setTargetFragment(this, 300);
        dialogFragment.show(fragmentManager, "showRatingDialog");

    }

    /**
     * Shows the minus-heart icon while the show is in the watchlist and the plus-heart icon
     * otherwise. It runs after each load and after each watchlist result.
     */
    final void updateWatchlistIcon() {
        if(inWatchlist)
            watchlistButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_heart_moins), null, null, null);
        else
            watchlistButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_heart_plus), null, null, null);

    }

    /**
     * Posts the rebuild to a Handler on the calling thread's looper instead of running it inline,
     * so the rows are built after the current callback or click handler has returned.
     */
    final void populateEpisodes() {
        new Handler().post(new EpisodeListUpdater());
    }

    // Adds or removes the show from the watchlist, one request at a time
    private void toggleWatchlist() {
        // A false needsRefresh means a request is already pending, and a zero id means no show was
        // loaded; either one makes the tap do nothing. The button stays disabled until
        // WatchlistCallback handles the result.
        if (needsRefresh && showId != 0) {
            needsRefresh = false;
            watchlistButton.setEnabled(false);
            if (inWatchlist) {
                // The current state decides the direction: a show already in the list is removed,
                // otherwise it is added. Both directions share one callback class.
                webClient.deleteFromWatchlist(showId, new WatchlistCallback());
            } else {
                webClient.addToWatchlist(showId, new WatchlistCallback());
            }
        }
    }

    /**
     * Handles the result of an add or remove request. On OK the local flag flips; on failure it is
     * unchanged, so the icon keeps showing the old state. A bad request only re-enables the
     * button. A georestricted result offers only leaving the screen. Any other error offers retry
     * or cancel, and the button stays disabled until one of them is chosen.
     */
    private class WatchlistCallback implements ResultCallback {

        @Override
        public void onResult(WelleliaWebClient.ResultCode code, String message, String result) {
            // The result can arrive after the screen has closed. Nothing is touched then, and
            // needsRefresh is left false.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            if (code != WelleliaWebClient.ResultCode.OK) {
                if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    AlertDialog.Builder builder;
                    if (code != WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        builder = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry works because needsRefresh was already set back to true at
                                // the end of onResult: showing the dialog does not wait for the
                                // user.
                                toggleWatchlist();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getActivity() != null && watchlistButton != null) {
                                    watchlistButton.setEnabled(true);
                                }
                            }
                        });
                    } else {
                        builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                    builder.show();
                } else {
                    watchlistButton.setEnabled(true);
                }
            } else {
                watchlistButton.setEnabled(true);
                inWatchlist = !inWatchlist;
            }
            // Reached on every path through the result handling, so the next tap can send a new
            // request whatever the outcome was.
            needsRefresh = true;
            updateWatchlistIcon();
        }
    }

    /**
     * Rebuilds the selected season's episode rows from scratch. The per-position arrays are
     * resized to the full episode count. The counter i advances for every episode, shown or
     * skipped, so a row's tag suffix and array slot always equal that episode's position in
     * episodes.
     */
    private class EpisodeListUpdater implements Runnable {

        @Override
        public void run() {
            if (activity == null || getContext()==null)
                return;

            // Expects seasons to be non-empty and selectedSeasonIndex to be in range. The load
            // path posts this task only after it has checked both.
            episodes = seasons.get(selectedSeasonIndex).getCollectionEpisodes();

            // Sized to all of the season's episodes, not only the bought ones, so the slots line
            // up with list positions.
            downloadAnimListeners = new Animator.AnimatorListener[episodes.size()];
            downloadInProgress = new Boolean[episodes.size()];

            // Clear the old episodes
            episodeListContainer.removeAllViews();
            // Cleared together with the container so that the tag lookups and this list describe
            // only the new rows.
            episodeLayouts.clear();

            Random r = new Random();
            int i = 0;
            int n = r.nextInt(1000);

            for (final PublicCollectionEpisodeItem episode : episodes) {
                downloadInProgress[i] = false;

                // Only bought episodes are listed
                if (!episode.isBought() || !episode.isAlreadyBought()) {
                    // A skipped episode still uses up a position, so later tags stay aligned with
                    // the list. A row is built only when both isBought and isAlreadyBought are
                    // true.
                    i++;
                    continue;
                }

                LayoutInflater inflater = LayoutInflater.from(getContext());
                LinearLayout newEpisode = (LinearLayout) inflater.inflate(R.layout.show_detail_episode, null, true);
                ((RelativeLayout)newEpisode.findViewById(R.id.rl_images)).setOnClickListener(new PlayEpisodeClickListener(episode));
                episodeImage = newEpisode.findViewById(R.id.iv_episode);
                //retrieve the good url of the episode
                RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_placeholder_land).priority(Priority.HIGH);
                // Glide loads the episode still at high priority, with a landscape placeholder and
                // a crossfade. The request is tied to the activity's lifecycle.
                Glide.with(activity).load(episode.getTrueImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(episodeImage);

                LinearLayout actionsMenuLayout = newEpisode.findViewById(R.id.ll_actions_menu);
                // Tapping the overflow area opens the per-episode popup with play and details.
                actionsMenuLayout.setOnClickListener(new EpisodeMenuClickListener(episode, newEpisode));

                TriangleLabelView episodeNum = newEpisode.findViewById(R.id.tv_episodeNum);
                episodeNum.setPrimaryText(Integer.toString(episode.getEpisodeNumber()));

                // Progress bar under the image
                ProgressBar playProgress = newEpisode.findViewById(R.id.progressWatchingBar);
                Integer playTime = episode.getPlayTime();
                // A zero value for either field hides the bar, which also stops the percentage
                // below from dividing by zero.
                if (playTime == 0 || episode.getDuration() == 0) {
                    playProgress.setVisibility(View.GONE);
                } else {

                    // Progress to be displayed on the progress bar
                    int percent = playTime * 100 / episode.getDuration();
                    // Integer math truncates. For example, 600 played out of 1440 gives 60000 /
                    // 1440 = 41.
                    playProgress.setProgress(percent);
                    playProgress.setVisibility(View.VISIBLE);
                }

                // Episode title
                TextView title = newEpisode.findViewById(R.id.tv_episodeTitle);
                title.setText(episode.getTitle());
                // The typefaces are fields of the hosting activity class, hence the cast.
                title.setTypeface(((WelleliaActivity) activity).mediumTypeface);

                // Tags of the episode
                LinearLayout mLinearLayout = newEpisode.findViewById(R.id.layout_tags);
                // Text tags and icon tags are collected separately, so that every text tag is
                // added before any icon tag, whatever their order in the data.
                ArrayList<TextView> texts = new ArrayList<>();
                ArrayList<ImageView> images = new ArrayList<>();

                ArrayList<Tags> tags = episode.getTags();
                // 15 dp converted to pixels with the screen density. At density 2.0 this gives 30
                // px, used as the right margin of each tag.
                int leftRightTagsMargin = (int) (15 * activity.getResources().getDisplayMetrics().density);

                if (tags != null && !tags.isEmpty()) {
                    for (Tags item : tags) {
                        // Stays 0 when the icon name matches none of the known names, and then no
                        // view is made for that tag.
                        int tagId = 0;
                        // A tag without a name is skipped entirely, even if it carries an icon or
                        // text.
                        if (item.getName() == null)
                            continue;

                        // Separate the text tags and the icon tags
                        if (item.isIcon()) {
                            // Map the icon name to a drawable
                            if (item.getIcon().contentEquals("20"))
                                tagId = R.drawable.ic_icon_20;
                            else if (item.getIcon().contentEquals("51"))
                                tagId = R.drawable.ic_icon_51;
                            else if (item.getIcon().contentEquals("hd"))
                                tagId = R.drawable.ic_icon_hd;
                            else if (item.getIcon().contentEquals("720"))
                                tagId = R.drawable.ic_icon_720;
                            else if (item.getIcon().contentEquals("4k"))
                                tagId = R.drawable.ic_icon_4k;

                            if (tagId != 0) {
                                Drawable d = ContextCompat.getDrawable(getContext(), tagId);
                                // Multiply blends the icon with the detail text colour, so icon
                                // tags match the colour of the text tags.
                                d.setColorFilter(ContextCompat.getColor(getContext(), R.color.show_detail_text), PorterDuff.Mode.MULTIPLY);
                                final ImageView mImage = new ImageView(activity);
                                LinearLayout.LayoutParams params;
                                // Icon heights are raw pixel values, 40 on phones and 46 on
                                // tablets, not scaled by density. The width follows the drawable's
                                // aspect ratio through adjustViewBounds.
                                if (!layoutHelper.isTablet()) {
                                    params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            40);
                                } else {
                                    params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            46);
                                }

                                // Set the right margin
                                params.setMargins(0, 0, leftRightTagsMargin, 0);
                                mImage.setLayoutParams(params);
                                mImage.setImageDrawable(d);
                                mImage.setAdjustViewBounds(true);
                                images.add(mImage);
                            }

                        } else {
                            TextView tvSimple = new TextView(activity);
                            LinearLayout.LayoutParams params;

                            params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            // Set the right margin
                            params.setMargins(0, 0, leftRightTagsMargin, 0);
                            tvSimple.setLayoutParams(params);
                            tvSimple.setText(item.getText());

                            float textSize;
                            // Text tags use 22 dp on tablets and 15 dp on phones, set in
                            // density-independent units.
                            if (layoutHelper.isTablet()) {
                                textSize = 22;
                            } else {
                                textSize = 15;
                            }
                            tvSimple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                            tvSimple.setTextColor(ContextCompat.getColor(activity, R.color.show_detail_text));
                            texts.add(tvSimple);
                        }
                    }

                    // Display text tags first
                    for (TextView text : texts) {
                        mLinearLayout.addView(text);
                    }

                    // Then the icon tags
                    for (ImageView image : images) {
                        mLinearLayout.addView(image);
                    }
                    // Visible when there are text or icon tags
                    if (!texts.isEmpty() || !images.isEmpty())
                        mLinearLayout.setVisibility(View.VISIBLE);
                    else
                        mLinearLayout.setVisibility(View.GONE);

                } else {
                    //don't show layout tags
                    mLinearLayout.setVisibility(View.GONE);
                }

                ProgressBar downloadProgress = newEpisode.findViewById(R.id.pb_dtr);
                LottieAnimationView downloadAnim = newEpisode.findViewById(R.id.download_anim_view);
                ImageView downloadIcon = newEpisode.findViewById(R.id.iv_dtr);

                // Rows only reach this point after passing the isAlreadyBought check, so this
                // condition comes down to whether a user record was found.
                if (user != null && (user.isAccountValidSVOD() || episode.isAlreadyBought())) {
                    downloadProgress.setProgress(0);

                    // Setup the anim listeners
                    downloadAnimListeners[i] = new DownloadAnimListener(downloadProgress, downloadAnim, i, downloadIcon);

                    // Setup buttons
                    downloadIcon.setOnClickListener(new DownloadIconClickListener(episode, downloadProgress, downloadAnim, downloadIcon, i));
                    // The icon opens the menu for an existing download, and the animation view
                    // starts a new one. updateDownloadView decides which of the two is visible.
                    downloadAnim.setOnClickListener(new DownloadStartClickListener(i, downloadAnim, episode, downloadIcon, downloadProgress));

                    // Only episodes with isDtrAvailable true restore their state from the
                    // downloader. The others keep the progress and visibility from the layout.
                    if (episode.isDtrAvailable()) {
                        // Refresh download state
                        WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(episode.getEpisodeId());
                        // The views are passed in directly because the row has not been added to
                        // the container yet, so a lookup by tag would find nothing.
                        updateDownloadView(data, downloadProgress, downloadAnim, downloadIcon);
                    }
                } else {

                    // Downloads are not available for this user
                    downloadProgress.setVisibility(View.GONE);
                    downloadAnim.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.GONE);
                }

                // Cache used later on
                newEpisode.setTag("collectionshowdetail-item-" + i);
                // Rows are added to this list in the same order as to the container, so the two
                // stay in step.
                episodeLayouts.add(newEpisode);

                episodeListContainer.addView(newEpisode);

                // Advanced after a built row, just as after a skipped one.
                i++;
            }
        }

        // Plays the episode when its image is clicked
        private class PlayEpisodeClickListener implements View.OnClickListener {

            private final PublicCollectionEpisodeItem episode;

            PlayEpisodeClickListener(final PublicCollectionEpisodeItem episode) {
                this.episode = episode;
            }

            /**
             * Starts playback through the hosting activity, passing true for the bought flag
             * because rows exist only for bought episodes. It then redraws this row from the
             * downloader's record, when there is one.
             */
            @Override
            public void onClick(View view) {
                ((WelleliaActivity)activity).playEpisode(activity,episode.getEpisodeId(),episode.getPlayTime(),episode.getDuration(),episode.getTags(),true,episode.isHaveFree(),episode.isHaveSVOD());
                WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(episode.getEpisodeId());
                if (data != null) {
                    refreshDownloadItem(data);
                }
            }
        }

        /**
         * Opens the per-episode popup anchored on the tapped view.
         */
        private class EpisodeMenuClickListener implements View.OnClickListener {

            private final PublicCollectionEpisodeItem episode;
            private final LinearLayout newEpisode;

            EpisodeMenuClickListener(PublicCollectionEpisodeItem episode, LinearLayout newEpisode) {
                this.episode = episode;
                this.newEpisode = newEpisode;
            }

            @Override
            public void onClick(View view) {
                showEpisodeMenu(view, episode, newEpisode);
            }
        }

        /**
         * Runs when the download-start animation finishes. It swaps the animation for a progress
         * bar at 0 and a stop icon, and frees the slot. It acts only while the activity is still
         * present.
         */
        private class DownloadAnimListener implements Animator.AnimatorListener {

            private final ProgressBar bar;
            private final LottieAnimationView animationView;
            private final int index;
            private final ImageView iconView;

            DownloadAnimListener(ProgressBar downloadProgress, LottieAnimationView downloadAnim, int i, ImageView downloadIcon) {
                bar = downloadProgress;
                animationView = downloadAnim;
                index = i;
                iconView = downloadIcon;
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new DownloadAnimEndRunnable());
                }
            }

            private class DownloadAnimEndRunnable implements Runnable {

                @Override
                public void run() {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(0);
                    animationView.setVisibility(View.GONE);
                    // Freeing the slot only after the animation is what makes taps during the
                    // animation return early in DownloadStartClickListener.
                    downloadInProgress[index] = false;
                    iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                    iconView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }

        /**
         * Opens the download menu, whose entries depend on the episode's current download state.
         */
        private class DownloadIconClickListener implements View.OnClickListener {

            private final PublicCollectionEpisodeItem episode;
            private final ProgressBar bar;
            private final LottieAnimationView animationView;
            private final ImageView iconView;
            private final int index;

            DownloadIconClickListener(PublicCollectionEpisodeItem episode, ProgressBar downloadProgress, LottieAnimationView downloadAnim, ImageView downloadIcon, int i) {
                this.episode = episode;
                bar = downloadProgress;
                animationView = downloadAnim;
                iconView = downloadIcon;
                index = i;
            }

            @Override
            public void onClick(View view) {
                showDownloadMenu(view, episode, bar, animationView, iconView, index);
            }
        }

        /**
         * Starts a new download from the row's animation view. The end listener is attached before
         * the guard, so it is in place when playback begins. A second tap while the animation runs
         * or the start is pending stops at the guard.
         */
        private class DownloadStartClickListener implements View.OnClickListener {

            private final int index;
            private final LottieAnimationView animationView;
            private final PublicCollectionEpisodeItem episode;
            private final ImageView iconView;
            private final ProgressBar bar;

            DownloadStartClickListener(int i, LottieAnimationView downloadAnim, PublicCollectionEpisodeItem episode, ImageView downloadIcon, ProgressBar downloadProgress) {
                index = i;
                animationView = downloadAnim;
                this.episode = episode;
                iconView = downloadIcon;
                bar = downloadProgress;
            }

            @Override
            public void onClick(View view) {
                if (downloadAnimListeners[index] != null)
                    animationView.addAnimatorListener(downloadAnimListeners[index]);


                // Both checks are needed: isAnimating covers the animation itself, and the flag
                // covers the time until the animation ends or a failed start clears it.
                if (animationView.isAnimating() || downloadInProgress[index])
                    return;

                animationView.playAnimation();
                // Set before the request is sent, so repeated taps see the slot as busy from this
                // point on.
                downloadInProgress[index] = true;

                ((WelleliaActivity) getActivity()).ensureLoggedInAndDownload(episode.getEpisodeId(),
                        episode.isAlreadyBought(), new DownloadStartCallback());
            }

            /**
             * Result of the login-and-download request. The work is posted to the UI thread with
             * runOnUiThread, and only while the activity is still present.
             */
            private class DownloadStartCallback implements RenewalCallback {

                @Override
                public void onResult(final boolean result, String dLicense, WakaDownloadData update) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new DownloadStartResultRunnable(result));
                    }
                }

                private class DownloadStartResultRunnable implements Runnable {

                    private final boolean result;

                    DownloadStartResultRunnable(boolean result) {
                        this.result = result;
                    }

                    @Override
                    public void run() {
                        // On failure the animation is detached and cancelled, so the end listener
                        // never switches the row to the stop icon; the row shows the error icon
                        // and no bar. On success nothing changes here, and the end of the
                        // animation makes the switch.
                        if (!result) {
                            animationView.removeAnimatorListener(downloadAnimListeners[index]);
                            animationView.pauseAnimation();
                            animationView.cancelAnimation();
                            animationView.setVisibility(View.GONE);
                            downloadInProgress[index] = false;
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                            bar.setVisibility(View.GONE);
                        }

                        bar.setProgress(0);
                    }
                }
            }
        }
    }

    /**
     * Entry point for download events and play actions. Passing null views makes
     * updateDownloadView find this episode's row by its tag.
     */
    public void refreshDownloadItem(WakaDownloadData data) {
        // Update the icon and progress on the current data
        updateDownloadView(data, null, null, null);
    }

    // Update the download progress on the episode item.
    public void updateDownloadView(WakaDownloadData data, ProgressBar downloadProgress, LottieAnimationView downloadAnim, ImageView downloadIcon) {

        // Sometime the views are not provided and found from the episode item tag.
        if (null == downloadProgress || null == downloadAnim || null == downloadIcon) {
            // With no rows or no episodes there is nothing to look up.
            if (null == episodeLayouts || null == episodes || episodeLayouts.isEmpty() || episodes.isEmpty()) {
                return;
            }


            // Find the display of the item through it's data
            PublicCollectionEpisodeItem item = null;
            // Position in episodes, which is also the row tag suffix and the index into the
            // per-position arrays.
            int i = 0;
            for (PublicCollectionEpisodeItem current : episodes) {
                if (current.getEpisodeId() == data.episodeId) {
                    item = current;
                    break;
                }
                i++;
            }
            if (null == item)
                return; // Data does not match anything

            // Tags use the episode's position. For example, the fourth episode of the season is
            // found as collectionshowdetail-item-3, and an unbought episode has no row, so the
            // lookup below returns nothing.
            String tag = "collectionshowdetail-item-" + i;
            LinearLayout layout = episodeListContainer.findViewWithTag(tag);
            if (null == layout)
                return; // Episode has no listed row
            downloadProgress = layout.findViewById(R.id.pb_dtr);
            downloadIcon = layout.findViewById(R.id.iv_dtr);
            downloadAnim = layout.findViewById(R.id.download_anim_view);

            // Progress is set here, before the state checks below, so the bar holds the current
            // value even if a later branch hides it. A percentage of 42.6 is shown as 43.
            float percentage = data.downloadPercentage;
            if (percentage > 0.0f)
                downloadProgress.setProgress(Math.round(percentage));
            else
                downloadProgress.setProgress(0);
        }

        // Views passed in by a caller can still be partly null, and then nothing can be drawn.
        if (null == downloadProgress || null == downloadAnim || null == downloadIcon)
            return;

        if (downloadAnim.isAnimating()) {
            // Avoid interrupting the animation!
            return;
        }

        // No download data or download state 18
        if (data == null || data.downloadState == 18) {
            // Back to the start state: the animation view is reset to its first frame, ready to be
            // tapped to download, and the status icon is hidden.
            downloadProgress.setProgress(0);
            downloadAnim.setProgress(0);
            downloadAnim.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.GONE);
        } else {

            // Allow launching the download again
            if (null != episodes && !episodes.isEmpty()) {
                // Finds the position of this download's episode. If it is not in the list, i ends
                // at episodes.size(), which equals the array length after a rebuild, so the bound
                // check skips the write.
                int i = 0;
                for (PublicCollectionEpisodeItem item : episodes) {
                    if (item.getEpisodeId() == data.episodeId) {
                        break;
                    }
                    i++;
                }
                if (null != downloadInProgress && i < downloadInProgress.length)
                    downloadInProgress[i] = false;
            }

            downloadAnim.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);

            // License expiration status 2 shows the warning icon
            if (data.getLicenseExpirationStatus() == 2) {
                downloadIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_orange));
            } else {
                // Icon per downloader state: a check when completed, an error when failed, stop
                // while downloading, and pause or stop for any other state.
                switch (data.downloadState) {
                    case Download.STATE_COMPLETED:
                        downloadIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check));
                        break;

                    case Download.STATE_FAILED:
                        downloadIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                        break;

                    // Only this state keeps the bar visible; the return skips the hide that every
                    // other branch reaches.
                    case Download.STATE_DOWNLOADING:
                        downloadIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                        float percentage = data.downloadPercentage;
                        if (percentage > 0.0f)
                            downloadProgress.setProgress(Math.round(percentage));
                        else
                            downloadProgress.setProgress(0);
                        downloadProgress.setVisibility(View.VISIBLE);
                        return; // Keep the progress visible
                    default:
                        // A queued download while the downloader is paused shows the pause icon
                        // and keeps its progress value. Any other state resets the bar to 0 and
                        // shows stop.
                        if (data.downloadState == Download.STATE_QUEUED && WakaDownloader.getInstance().isPaused()) {
                            // Downloads are paused
                            downloadIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
                        } else {
                            downloadProgress.setProgress(0);
                            downloadIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                        }
                }
            }

            // Hide the progress!
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Popup with the play and details entries made visible. Play goes through the hosting activity
     * with the episode's own bought flag and then refreshes the row. Details opens the episode
     * detail screen with the episode's fields as extras and a slide-in transition.
     */
    public void showEpisodeMenu(View view, final PublicCollectionEpisodeItem episode, View itemView) {
        final PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.episode_actions_menu, popup.getMenu());
        popup.getMenu().findItem(R.id.action_play).setVisible(true);
        popup.getMenu().findItem(R.id.action_commentary).setVisible(true);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_play) {
                    ((WelleliaActivity)getActivity()).playEpisode(getActivity(),episode.getEpisodeId(),episode.getPlayTime(),episode.getDuration(),episode.getTags(),episode.isAlreadyBought(),episode.isHaveFree(),episode.isHaveSVOD());
                    // Refresh the download state
                    WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(episode.getEpisodeId());
                    if (data != null) {
                        refreshDownloadItem(data);
                    }
                } else if (item.getItemId() == R.id.action_commentary){
                    Intent detailIntent = new Intent(getActivity(), EpisodeDetailActivity.class);
                    detailIntent.putExtra("episodeId", episode.getEpisodeId());
                    detailIntent.putExtra("episodePlaytime", episode.getPlayTime());
                    detailIntent.putExtra("episodeDuration", episode.getDuration());
                    detailIntent.putExtra("episodeHaveFree", episode.isHaveFree());
                    detailIntent.putExtra("episodeHaveSVOD", episode.isHaveSVOD());
                    // Tags travel as a parcelable list, which requires the tag model to implement
                    // Parcelable.
                    detailIntent.putParcelableArrayListExtra("episodeTags", episode.getTags());
                    ((WelleliaActivity)getActivity()).startActivity(detailIntent);
                    ((WelleliaActivity)getActivity()).overridePendingTransition(R.anim.left_in, R.anim.stay);
                }

                // Returns true for every item, so each click is reported as handled.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Builds the download popup from the downloader's record for the episode, making visible only
     * the entries that fit its license status or download state. For states not listed, no popup
     * is shown.
     */
    public void showDownloadMenu(View view, final PublicCollectionEpisodeItem episode, final ProgressBar downloadProgress, final LottieAnimationView downloadAnim, final ImageView downloadIcon, final int index) {
        final PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.dtr_actions, popup.getMenu());

        WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(episode.getEpisodeId());
        if (data != null) {


            // Allow renewing the license
            if (data.getLicenseExpirationStatus() == 2) {
                popup.getMenu().findItem(R.id.dtr_action_renew_licence).setVisible(true);
                popup.getMenu().findItem(R.id.dtr_action_delete_download).setVisible(true);
            } else {
                switch (data.downloadState) {
                    case Download.STATE_COMPLETED:
                        // Downloaded: play or delete
                        popup.getMenu().findItem(R.id.dtr_action_play).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_delete_download).setVisible(true);
                        break;
                    // A queued download offers the global pause or resume, depending on the
                    // downloader's paused flag, plus cancelling this episode.
                    case Download.STATE_QUEUED:
                        // Allow pause/resume all
                        if (WakaDownloader.getInstance().isPaused())
                            popup.getMenu().findItem(R.id.dtr_action_resume_all).setVisible(true);
                        else
                            popup.getMenu().findItem(R.id.dtr_action_pause_all).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_cancel_download).setVisible(true);
                        break;
                    case Download.STATE_FAILED:
                        // Allow retrying
                        popup.getMenu().findItem(R.id.dtr_action_try_again).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_cancel_download).setVisible(true);
                        break;
                    case Download.STATE_DOWNLOADING:
                        // Pause all allowed
                        popup.getMenu().findItem(R.id.dtr_action_pause_all).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_cancel_download).setVisible(true);
                        break;
                    default:
                        // No menu for other states
                        return;
                }
            }
        } else {
            // No download data: allow trying again
            popup.getMenu().findItem(R.id.dtr_action_try_again).setVisible(true);
        }

        // The listener keeps the record read here, which may be null; the handlers that use it
        // check for null first.
        popup.setOnMenuItemClickListener(new DownloadMenuItemListener(data, episode, downloadProgress, downloadAnim, downloadIcon, index));

        popup.show();
    }

    /**
     * Handles the download popup choices for one row, then redraws that row from the downloader's
     * current record. Every action first checks that the activity is still present. Delete and
     * cancel both remove the episode's download. Resume all is passed through
     * DialogHelper.runWhenOnline before starting the downloader's service.
     */
    private class DownloadMenuItemListener implements PopupMenu.OnMenuItemClickListener {

        private final WakaDownloadData downloadData;
        private final PublicCollectionEpisodeItem item;
        private final ProgressBar bar;
        private final LottieAnimationView animationView;
        private final ImageView iconView;
        private final int index;

        DownloadMenuItemListener(WakaDownloadData data, PublicCollectionEpisodeItem item, ProgressBar downloadProgress, LottieAnimationView downloadAnim, ImageView downloadIcon, int i) {
            downloadData = data;
            this.item = item;
            bar = downloadProgress;
            animationView = downloadAnim;
            iconView = downloadIcon;
            index = i;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Plays the downloaded copy using the ids and times stored in the record, with null
            // tags and false for both the free and subscription flags.
            if (item.getItemId() == R.id.dtr_action_play) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (null != downloadData) {
                        ((WelleliaActivity)activity).playEpisode(getActivity(),downloadData.episodeId,downloadData.episodePlaytime, downloadData.episodeDuration, null, downloadData.userHasBought,false,false);
                        // Refresh the download state
                        WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(downloadData.episodeId );
                        if (data != null) {
                            refreshDownloadItem(data);
                        }
                    }
                }
            } else if (item.getItemId() == R.id.dtr_action_delete_download) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    WakaDownloader.getInstance().removeDownloadForEpisode(this.item.getEpisodeId());
                }
            } else if (item.getItemId() == R.id.dtr_action_pause_all) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    WakaDownloader.getInstance().pauseAll();
                }
            } else if (item.getItemId() == R.id.dtr_action_cancel_download) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    WakaDownloader.getInstance().removeDownloadForEpisode(this.item.getEpisodeId());
                }
            } else if (item.getItemId() == R.id.dtr_action_resume_all) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    DialogHelper.runWhenOnline(getContext(), () -> resumeDownloads());
                }
            } else if (item.getItemId() == R.id.dtr_action_renew_licence) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (null != downloadData) {
                        ((WelleliaActivity) getActivity()).renewLicense(downloadData.episodeId,
                                new RenewLicenseCallback(), new DownloadErrorCallback());
                    }
                }
            } else if (item.getItemId() == R.id.dtr_action_try_again) {
                if (getActivity() != null && !getActivity().isFinishing()) {

                    // With a record, the downloader retries the stream itself. Without one, the
                    // full login-and-download request is sent again, and the icon shows stop in
                    // the meantime.
                    if (downloadData != null) {
                        WakaDownloader.getInstance().retryDownloadStream(downloadData);
                    } else {

                        // Show the stop icon while retrying
                        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_stop));
                        // No download data: start the download again
                        ((WelleliaActivity) getActivity()).ensureLoggedInAndDownload(this.item.getEpisodeId(),
                                this.item.isAlreadyBought(), new RetryDownloadCallback());
                    }
                }
            }

            // Redraws the row using the views this menu was opened from, so no tag lookup is
            // needed. It is skipped when the downloader has no record, and updateDownloadView does
            // nothing while the animation runs.
            if (getActivity() != null && !getActivity().isFinishing()) {
                WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(this.item.getEpisodeId());
                if (data != null) {
                    updateDownloadView(data, bar, animationView, iconView);
                }
            }

            return true;
        }

        /**
         * Resuming starts the downloader's service, while pausing calls pauseAll directly.
         */
        private void resumeDownloads() {
            WakaDownloader.getInstance().startService();
        }

        /**
         * After a renewal returns OK, the episode's record is read again and the row is redrawn on
         * the UI thread. Any other code leaves the row as it is.
         */
        private class RenewLicenseCallback implements StatusCallback {

            @Override
            public void onStatus(WelleliaWebClient.ResultCode code) {
                if (code == WelleliaWebClient.ResultCode.OK) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(item.getEpisodeId());
                        getActivity().runOnUiThread(new RenewLicenseRunnable(data));
                    }
                }
            }

            private class RenewLicenseRunnable implements Runnable {

                private final WakaDownloadData data;

                RenewLicenseRunnable(WakaDownloadData data) {
                    this.data = data;
                }

                @Override
                public void run() {
                    updateDownloadView(data, bar, animationView, iconView);
                }
            }
        }

        /**
         * Error callback of the renewal. A false result shows the error icon, hides the bar and
         * frees the slot; a true result changes nothing.
         */
        private class DownloadErrorCallback implements RenewalCallback {

            @Override
            public void onResult(final boolean result, String licence, WakaDownloadData data) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new DownloadErrorRunnable(result));
                }
            }

            private class DownloadErrorRunnable implements Runnable {

                private final boolean result;

                DownloadErrorRunnable(boolean result) {
                    this.result = result;
                }

                @Override
                public void run() {
                    if (!result) {
                        animationView.setVisibility(View.GONE);
                        downloadInProgress[index] = false;
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                        bar.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Result of a retry made without a record. On failure it undoes the start state in the
         * same way as a failed first start, including detaching the animation listener.
         */
        private class RetryDownloadCallback implements RenewalCallback {

            @Override
            public void onResult(final boolean result, String dLicense, WakaDownloadData update) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new RetryDownloadRunnable(result));
                }
            }

            private class RetryDownloadRunnable implements Runnable {

                private final boolean result;

                RetryDownloadRunnable(boolean result) {
                    this.result = result;
                }

                @Override
                public void run() {
                    if (!result) {
                        animationView.removeAnimatorListener(downloadAnimListeners[index]);
                        animationView.pauseAnimation();
                        animationView.cancelAnimation();
                        animationView.setVisibility(View.GONE);
                        downloadInProgress[index] = false;
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_error));
                        bar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    // Request the show from the webclient
    public void loadShow(EpisodeCallback callback) {
        // A non-silent load: errors other than bad request or georestriction show a retry dialog
        // rather than a toast.
        loadShowData(callback, false);
    }

    // Load the show data, the silent value is used when retrying to load while on the activity
    public void loadShowData(EpisodeCallback callback, boolean silent) {
        // Show the loading state
        emptyLayout.setVisibility(View.VISIBLE);
        // Every load begins from the loading state: details hidden, loader shown, and the message
        // and retry button hidden until there is a result.
        detailWrapper.setVisibility(View.GONE);
        loaderAnimation.setVisibility(View.VISIBLE);
        emptyMessageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        // No internet?
        if (!NetworkUtils.isConnected(getActivity())) {
            // Offline, the message text is set at once, but it and the retry button appear only
            // after 1000 ms while the loader keeps playing. callback.onComplete runs immediately,
            // before that.
            if (null != emptyMessageView)
                emptyMessageView.setText(getString(R.string.user_in_offline_mode));

            // Show the offline message after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loaderAnimation.setVisibility(View.GONE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            callback.onComplete();
            return;
        }

        // The generic error text is set in advance. ShowLoadCallback reveals the message on every
        // result, and after a success it is out of sight only because the whole empty layout is
        // hidden.
        if (null != emptyMessageView)
            emptyMessageView.setText(getString(R.string.message_wellelia_call_error));

        // With no show id, no request is sent, the callback completes at once, and the screen
        // stays in the loading state.
        if (showId != 0) {
            webClient.getShow(showId, new ShowLoadCallback(silent, callback));
        } else {
            callback.onComplete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 20 reloads the show after 500 ms with a callback that does nothing,
        // provided the activity is still present when the delay ends.
        if (requestCode == 20) {
            if (getActivity() != null) {
                // Reload the show after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            loadShow(new EpisodeCallback() {
                                @Override
                                public void onComplete() {

                                }
                            });
                        }
                    }
                }, 500);
            }
        } else if (requestCode == 300 /* Show rating */) {


            // Code 300 matches the target request set in showRatingDialog. The rating comes back
            // under noteOverall, and -1 is the default when that key is missing, in which case the
            // bar is left unchanged.
            if ( resultCode == Activity.RESULT_OK) {
                float newRating = data.getExtras().getFloat("noteOverall", -1.0f);
                if (newRating != -1.0f) {
                    ratingBar.setRating(newRating);
                }
            }
        }
    }


    /**
     * callback.onComplete is called exactly once on every path, including when the activity is gone.
     */
    private class ShowLoadCallback implements ResultCallback {

        /**
         * True when the load comes from the empty-state retry button. Errors then show a toast
         * instead of a retry dialog.
         */
        final boolean silent;
        final EpisodeCallback callback;

        ShowLoadCallback(boolean silent, EpisodeCallback callback) {
            this.silent = silent;
            this.callback = callback;
        }


        @Override
        public void onResult(WelleliaWebClient.ResultCode code, String message, final String result) {
            if (getActivity() == null || getActivity().isFinishing()) {
                callback.onComplete();
                return;
            }

            // The loader stops, and the message and retry button show on every result. After a
            // success they are hidden together with the empty layout.
            loaderAnimation.setVisibility(View.GONE);
            emptyMessageView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);

            if (code != WelleliaWebClient.ResultCode.OK) {
                // A bad request adds nothing beyond the message and retry button, which are
                // already visible.
                if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    AlertDialog.Builder builder;
                    if (code != WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        if (silent) {
                            ToastManager.getInstance().showToast(getContext(),getContext().getResources().getString(R.string.data_not_refresh_problem) , Toast.LENGTH_LONG);
                        } else {
                            builder = DialogHelper.createRetryDialog(getActivity(), new RetryDialogClickListener(), new ExitDialogClickListener());
                            builder.show();
                        }
                    } else {
                        builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new FinishDialogClickListener());
                        builder.show();
                    }
                }
            } else if (getActivity() != null && getContext() != null) {

                DialogHelper helper = layoutHelper;
                // The details replace the empty layout only while the device is still connected.
                // If the connection dropped during the request, the data is still filled in,
                // behind the empty layout.
                if (NetworkUtils.isConnected(getActivity())) {
                    detailWrapper.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }

                // Everything from parsing to the spinner sits in one try block. Any exception,
                // such as a JSON mismatch or a null field, is logged, and the screen keeps
                // whatever was filled in before it.
                try {
                    PublicCollectionModel collection = webClient.gson.fromJson(result.toString(), PublicCollectionModel.class);
                    final FullShowExtended show = collection.getShow();

                    // Picasso loads the high-quality header first, and ShowImageCallback falls
                    // back to the regular image URL if that load fails.
                    Picasso.get().load(show.getTrueHQImageUrl(true))
                            .placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
                            .into(headerImage, new ShowImageCallback(show));

                    inWatchlist = show.isFollowedByMe();
                    updateWatchlistIcon();

                    titleView.setText(show.getName());
                    titleView.setTypeface(((WelleliaActivity) activity).mediumTypeface);


                    ratingBar.setRating(show.getRating());
                    // The bar serves only as a trigger. The touch listener consumes every event,
                    // so the shown rating changes only from the server value or a dialog result.
                    ratingBar.setOnTouchListener(new ShowRatingTouchListener(show));

                    // The plural form is chosen by the season count, which is also the format
                    // argument. For example, a count of 1 uses the singular form.
                    seasonNumberView.setText(getResources().getQuantityString(R.plurals.nbSeasons, collection.getNbSeasons(), collection.getNbSeasons()));
                    seasonNumberView.setTypeface(((WelleliaActivity) activity).regularTypeface);
                    descriptionView.setTypeface(((WelleliaActivity) activity).regularTypeface);
                    String description = show.getSynopsis();
                    // The synopsis is HTML and is shown as styled text; a null or empty synopsis
                    // hides the view.
                    Spanned textDescription = description != null ? Html.fromHtml(description) : null;
                    if (description != null && description.length() > 0) {
                        descriptionView.setText(textDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        descriptionView.setVisibility(View.GONE);
                    }

                    spotlightView.setTypeface(((WelleliaActivity) activity).mediumTypeface);
                    // The spotlight text shows when its end date is missing or still in the
                    // future, and only if the text is non-empty. A past end date hides it.
                    if ((show.getSpotLightEnd() != null && show.getSpotLightEnd().after(new Date())) ||
                            show.getSpotLightEnd() == null) {
                        if (show.getSpotLight() != null && !show.getSpotLight().isEmpty()) {
                            spotlightView.setVisibility(View.VISIBLE);
                            spotlightView.setText(show.getSpotLight());
                        } else
                            spotlightView.setVisibility(View.GONE);
                    } else
                        spotlightView.setVisibility(View.GONE);

                    // Check that the episode to watch is in one of the seasons
                    boolean existEpisodeToWatch = false;
                    // Searches every season for the next episode's id, so the continue block
                    // appears only when that episode belongs to this collection.
                    if (show.isContinueWatching() && show.getNextEpisodeToSee() != null) {
                        for (PublicCollectionSeason season : collection.getSeasons()) {
                            List<PublicCollectionEpisodeItem> listOfEpisode = season.getCollectionEpisodes();
                            for (PublicCollectionEpisodeItem episode : listOfEpisode) {
                                if (episode.getEpisodeId() == show.getNextEpisodeToSee().getEpisodeId()) {
                                    existEpisodeToWatch = true;
                                }
                            }
                        }
                    }

                    if (show.isContinueWatching() && show.getNextEpisodeToSee() != null && existEpisodeToWatch) {
                        continueWatchingLayout.setVisibility(View.VISIBLE);
                        // The label joins the season name, the localized episode word and the
                        // episode number.
                        continueWatchingText.setText(show.getNextEpisodeToSee().getSeason().getName() + " : " + getContext().getString(R.string.episode_for_title) + " " + show.getNextEpisodeToSee().getEpisodeNumber());
                        int progress;
                        // When isContinueWatchingNextEpisode is true the bar shows 0; otherwise it
                        // shows the server's progress for that episode.
                        if (!show.isContinueWatchingNextEpisode())
                            progress = show.getProgressNextEpisode();
                        else
                            progress = 0;

                        continueWatchingProgress.setProgress(progress);
                    } else {
                        continueWatchingLayout.setVisibility(View.GONE);
                    }


                    PublicCollectionEpisodeItem firstEpisodeBought = null;
                    PublicCollectionSeason firstSeasonBought = null;
                    // Find the first active episode of the first active season
                    ArrayList<PublicCollectionSeason> allSeasons = collection.getSeasons();
                    if (allSeasons != null) {
                        // Sorts in place by start date, earliest first, so the first active season
                        // found is the earliest one. A null start date would throw here and end in
                        // the catch below.
                        Collections.sort(allSeasons, new Comparator<PublicCollectionSeason>() {
                            @Override
                            public int compare(PublicCollectionSeason seasonItem, PublicCollectionSeason newSeasonItem) {
                                return seasonItem.getStartDate().compareTo(newSeasonItem.getStartDate());
                            }
                        });
                        for (PublicCollectionSeason season : allSeasons) {
                            //get the first active season
                            if (season.isActive()) {
                                firstSeasonBought = season;
                                break;
                            }
                        }
                        if (firstSeasonBought != null) {
                            //get the first active episode
                            //sort collectionEpisodes
                            List<PublicCollectionEpisodeItem> episodesFiltered = firstSeasonBought.getCollectionEpisodes();
                            if (episodesFiltered != null) {
                                // Sorts the season's episodes in place by episode number,
                                // ascending. The first active one becomes the fallback for the
                                // resume button.
                                Collections.sort(episodesFiltered, new Comparator<PublicCollectionEpisodeItem>() {
                                    @Override
                                    public int compare(PublicCollectionEpisodeItem episodeItem, PublicCollectionEpisodeItem newEpisodeItem) {
                                        return episodeItem.getEpisodeNumber().compareTo(newEpisodeItem.getEpisodeNumber());
                                    }
                                });
                                for (PublicCollectionEpisodeItem item : episodesFiltered) {

                                    if (item.isActive()) {
                                        firstEpisodeBought = item;
                                        break;
                                    }
                                }
                            }
                        }
                    }


                    // Checks that the fallback episode's id appears in some season of the
                    // collection before the button may use it.
                    boolean existEpisodeToResume = false;
                    if (firstEpisodeBought != null
                            ) {
                        for (PublicCollectionSeason season : collection.getSeasons()) {
                            List<PublicCollectionEpisodeItem> listOfEpisode = season.getCollectionEpisodes();
                            for (PublicCollectionEpisodeItem episode : listOfEpisode) {
                                if (episode.getEpisodeId() == firstEpisodeBought.getEpisodeId()) {
                                    existEpisodeToResume = true;
                                }
                            }

                        }
                    }

                    // Set the text of the resume button
                    String text = getContext().getString(R.string.resume_watching_play);
                    // isContinueWatchingNextEpisode picks between the continue and resume labels.
                    // Without a next episode, the play label stays.
                    if (show.isContinueWatching() && show.getNextEpisodeToSee() != null) {
                        if (show.isContinueWatchingNextEpisode()) {
                            text = getActivity().getString(R.string.resume_watching_continue);
                        } else {
                            text = getActivity().getString(R.string.resume_watching_resume);
                        }
                    }

                    // The button shows when the next episode is in the collection or when a
                    // fallback first active episode exists. Its click prefers the next episode.
                    if ((show.getNextEpisodeToSee() != null && existEpisodeToWatch) || (firstEpisodeBought != null && existEpisodeToResume)) {
                        resumeButton.setVisibility(View.VISIBLE);
                        resumeButton.setText(text);
                        resumeButton.setOnClickListener(new ResumeWatchingClickListener(show, firstEpisodeBought));
                    } else {
                        resumeButton.setVisibility(View.GONE);
                    }


                    //set the seasons
                    seasons = collection.getSeasons();

                    // Keep only the seasons with bought episodes
                    if (!seasons.isEmpty()) {
                        seasonView.setVisibility(View.GONE);

                        // Names and kept seasons are built in the same order, so spinner position
                        // p names seasons.get(p). Removal runs as a second loop because removing
                        // from the list while iterating over it would throw
                        // ConcurrentModificationException.
                        ArrayList<String> newSeasons = new ArrayList();
                        ArrayList<PublicCollectionSeason> mSeasonToRemove = new ArrayList<>();
                        for (PublicCollectionSeason season : seasons) {
                            if (season.getNbTotalEpisodesBought() > 0)
                                newSeasons.add(season.getName());
                            else
                                mSeasonToRemove.add(season);
                        }
                        for (PublicCollectionSeason season : mSeasonToRemove) {
                            seasons.remove(season);
                        }


                        // For example, if the third season (index 2) was selected and a reload
                        // keeps two seasons, the index falls back to 0.
                        if (selectedSeasonIndex >= seasons.size()) {
                            selectedSeasonIndex = 0;
                        }

                        if (!seasons.isEmpty()) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, newSeasons.toArray(new String[0]));
                            // selectedSeasonIndex is kept across reloads and reset only in
                            // onCreateView or when a reload leaves it past the last season, so a
                            // reload otherwise keeps the chosen season.
                            seasonSpinner.setText(seasons.get(selectedSeasonIndex).getName());
                            seasonSpinner.setAdapter(adapter);

                            seasonSpinner.setVisibility(View.VISIBLE);

                            // The rows are rebuilt by a posted task, after this callback has
                            // finished.
                            populateEpisodes();

                            //remove the focus on spinner
                            seasonSpinner.clearFocus();
                        }
                    }

                    // Send analysis information about the show
                    AnalyticsTracker.logCatalogItemViewed(show.getIdShowItem(), show.getName());

                } catch (Exception e) {
                    // An exception with no message is not logged at all.
                    if (e.getLocalizedMessage() != null) {
                        Log.e("ShowDetailFragment", e.getLocalizedMessage());
                    }
                }

            }

            // Reached on every path except the early return above, whether the load succeeded or
            // failed.
            callback.onComplete();
        }


        /**
         * Retry reloads with the same callback and as non-silent, so another failure shows this
         * dialog again.
         */
        private class RetryDialogClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadShow(callback);
                dialog.dismiss();
            }
        }

        private class ExitDialogClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        }

        private class FinishDialogClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        }

        /**
         * Fallback for the header image. If the high-quality load fails, the regular image URL is
         * loaded with the same placeholder; a success needs no action.
         */
        private class ShowImageCallback implements Callback {

            final FullShowExtended show;

            ShowImageCallback(FullShowExtended show) {
                this.show = show;
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                Picasso.get().load(show.getTrueImageUrl())
                        .placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
                        .into(headerImage);
            }
        }

        private class ShowRatingTouchListener implements View.OnTouchListener {

            private final FullShowExtended show;

            ShowRatingTouchListener(FullShowExtended show) {
                this.show = show;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The dialog opens only when the finger lifts. Returning true for every event
                // keeps the rating bar from handling touches itself.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    showRatingDialog(show.getIdShowItem());
                }
                return true;
            }
        }

        /**
         * Plays the server's next episode when there is one, otherwise the first active episode of
         * the earliest active season. The button is shown only when one of these qualifies.
         */
        private class ResumeWatchingClickListener implements View.OnClickListener {

            private final FullShowExtended show;
            private final PublicCollectionEpisodeItem firstEpisodeBought;

            ResumeWatchingClickListener(FullShowExtended show, PublicCollectionEpisodeItem firstEpisodeBought) {
                this.show = show;
                this.firstEpisodeBought = firstEpisodeBought;
            }

            @Override
            public void onClick(View v) {
                // Play the next episode to see, or else the first active episode
                if (show.getNextEpisodeToSee() != null) {
                    ((WelleliaActivity) getActivity()).playEpisode(getActivity(), show.getNextEpisodeToSee().getEpisodeId(), show.getNextEpisodeToSee().getPlayTime(), show.getNextEpisodeToSee().getDuration(), show.getNextEpisodeToSee().getTags()
                            , show.getNextEpisodeToSee().isAlreadyBought(), show.getNextEpisodeToSee().isHaveFree(), show.getNextEpisodeToSee().isHaveSVOD());
                } else
                    ((WelleliaActivity) getActivity()).playEpisode(getActivity(), firstEpisodeBought.getEpisodeId(), firstEpisodeBought.getPlayTime(), firstEpisodeBought.getDuration(), firstEpisodeBought.getTags(),
                            firstEpisodeBought.isAlreadyBought(), firstEpisodeBought.isHaveFree(), firstEpisodeBought.isHaveSVOD());
            }
        }
    }




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Create the view
        View view = inflater.inflate(R.layout.show_detail_fragment, container, false);

        // Ensure the state of the fragment
        showId = 0;
        needsRefresh = true;
        selectedSeasonIndex = 0;

        activity = getActivity();

        episodeLayouts = new ArrayList<>();

        // Without an activity, no views are bound and no listener is registered. The intent check
        // below is skipped too, since it also needs the activity.
        if(activity!=null){
            // Used to tell phones and tablets apart
            layoutHelper = new DialogHelper(activity);
            seasons = new ArrayList<>();
            episodes = new ArrayList<>();

            inWatchlist = false;
            needsRefresh = true;

            webClient = ((WelleliaActivity) activity).webClient;
            // The user is looked up by the web client's current user id. A null result hides the
            // watchlist button and every download control.
            user = ((WelleliaActivity) getActivity()).userManager.getUser(((WelleliaActivity) getActivity()).webClient.getUserId());

            // Header image height depends on device height
            if (!layoutHelper.isTablet()) {
                // On phones, the header view lives in the activity's layout, and its height is set
                // to 70% of the screen height. For example, a 2000 px screen gives 1400 px.
                headerImage = activity.findViewById(R.id.iv_header);

                // Height of screen
                int screenHeight = NetworkUtils.getDisplayMetrics(getActivity()).heightPixels;
                int desiredImageHeight = (int) (screenHeight * 0.7);
                headerImage.setMinimumHeight(desiredImageHeight);
                headerImage.getLayoutParams().height = desiredImageHeight;
            } else {
                headerImage = view.findViewById(R.id.iv_header);
            }
            titleView = view.findViewById(R.id.tv_title);
            ratingBar = view.findViewById(R.id.ratingBar);

            seasonNumberView = view.findViewById(R.id.tv_seasonNumber);

            descriptionView = view.findViewById(R.id.tv_description);
            spotlightView = view.findViewById(R.id.tv_spotlight);
            seasonView = view.findViewById(R.id.tv_season);
            seasonSpinner = view.findViewById(R.id.mbs_seasons);


            episodeListContainer = view.findViewById(R.id.fl_listEpisode);
            watchlistButton = view.findViewById(R.id.btn_watchlist);


            continueWatchingLayout = view.findViewById(R.id.ll_continuWatching);
            continueWatchingText = view.findViewById(R.id.tv_continuWatching);
            continueWatchingProgress = view.findViewById(R.id.progressContinuWatching);
            resumeButton = view.findViewById(R.id.btn_resume_watching);

            watchlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleWatchlist();
                }
            });

            watchlistButton.setTypeface(((WelleliaActivity) activity).regularTypeface);

            // The watchlist button is shown only to users whose account passes isAccountValidSVOD.
            if (user != null && user.isAccountValidSVOD()) {
                watchlistButton.setVisibility(View.VISIBLE);
            } else {
                watchlistButton.setVisibility(View.GONE);
            }

            emptyLayout = view.findViewById(R.id.ll_empty);
            emptyMessageView = view.findViewById(R.id.tv_message_empty);

            loaderAnimation = view.findViewById(R.id.lav_loader_empty);
            retryButton = view.findViewById(R.id.bt_empty_try_again);

            detailWrapper = view.findViewById(R.id.ll_show_detail_wrapper);

            // The empty-state retry loads silently, so a failure shows a toast rather than a
            // dialog.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadShowData(new EpisodeCallback() {
                                     @Override
                                     public void onComplete() {
                                     }
                                 },
                            true);
                }
            });

            watchlistButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_heart_plus), null, null, null);
            resumeButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_play_show), null, null, null);
            // Choosing a season stores its position, which indexes seasons directly, and rebuilds
            // the rows.
            seasonSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedSeasonIndex = position;
                    populateEpisodes();
                }
            });

            // Download events notification
            downloadListener = new DownloadsListener() {
                @Override
                public void onResult(final WakaDownloadData[] updatedDownloadItems, final @Nullable Throwable error) {
                    // Events are handled on the UI thread. An error whose message contains the
                    // no-space text shows a short toast, and each updated item then refreshes its
                    // row through the tag lookup.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (error != null && error.getMessage() != null && error.getMessage().contains("ENOSPC (No space left on device)")) {
                                    ToastManager.getInstance().showToast(getContext(), getContext().getResources().getString(R.string.not_enough_space),Toast.LENGTH_SHORT);
                                }
                                for (WakaDownloadData item : updatedDownloadItems) {
                                    refreshDownloadItem(item);
                                }
                            }
                        });
                    }
                }
            };
            // Register for download events
            WakaDownloader.getInstance().addListener(downloadListener);
            // Marks the listener as registered, so that onPause or onStop removes it only once.
            paused = false;


        }

        // Find bundle for details
        if (getActivity() != null && !getActivity().isFinishing()) {
            Bundle intentExtras = getActivity().getIntent().getExtras();
            if (intentExtras != null) {
                // A missing key reads as 0, which makes loadShowData skip the request. Without any
                // extras, nothing is loaded at all.
                showId = intentExtras.getInt("idShowItem");

                // Remove the activity title
                activity.setTitle("");

                // Load the show details
                loadShow(
                        new EpisodeCallback() {
                            @Override
                            public void onComplete() {
                            }
                        });
            }
        }
        return view;
    }
    @Override
    public void onPause() {
        // The paused flag makes removal happen once when both onPause and onStop run, and lets
        // onResume add the listener back only after it was removed.
        if (getActivity() != null && !paused) {
            WakaDownloader.getInstance().removeListener(downloadListener);
            paused = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen to download events again
        if (getActivity() != null && !getActivity().isFinishing() && paused) {
            // Re-registers the listener removed in onPause or onStop, but only while the activity
            // is not finishing.
            WakaDownloader.getInstance().addListener(downloadListener);
            paused = false;
        }
    }

    @Override
    public void onStop() {
        // Same removal as in onPause, for when onStop runs while the listener is still registered.
        if (getActivity() != null && !paused) {
            WakaDownloader.getInstance().removeListener(downloadListener);
            paused = true;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
