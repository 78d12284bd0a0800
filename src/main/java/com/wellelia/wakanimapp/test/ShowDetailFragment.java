/*
 * Loads one show from the web client and fills the header, rating, synopsis and season picker. It
 * then builds one row per episode of the chosen season, with play, menu and offline-download
 * controls, and loads curated playlists into a RecyclerView. onCreateView reads the show id from
 * the activity intent and calls loadShow, which fills the views, keeps the non-empty seasons and
 * calls buildEpisodeList. fetchEpisodeDetails runs after every show response and feeds
 * addPlaylists. Download rows are redrawn by updateDownloadState, fed by row setup, menu actions
 * and a downloader listener that the lifecycle callbacks attach and detach.
 */
package com.wellelia.wakanimapp.test;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.offline.Download;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueSeason;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.common.models.FullShowExtended;
import com.wellelia.wakanimapp.common.models.Tags;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.override.WakaMaterialBetterSpinner;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import callbacks.EpisodeCallback;
import app.ui.fragments.BoolConstants;
import app.ui.fragments.ShowRatingDialogFragment;
import app.dialogs.DialogHelper;
import app.home.HomeAdapter;
import app.home2.ColoredLabel;
import app.home2.ShowList;
import com.squareup.picasso.Callback;
import jp.shts.android.library.TriangleLabelView;
import app.downloads.notify.DownloadsListener;
import app.downloads.notify.RenewalCallback;
import toasts.ToastManager;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import wakanimapp.wakanimapp.R;

/**
 * Detail screen for one show: header, rating, synopsis, season picker, one inflated row per
 * episode of the selected season with play, menu and download controls, and a list of curated
 * playlists. The hosting activity must be a WelleliaActivity, since views and callbacks cast it to
 * that type throughout.
 */
public class ShowDetailFragment extends Fragment {
    private RecyclerView playlistsRecycler;

    /**
     * Holds a flat render model in which each playlist takes two consecutive slots, a ColoredLabel
     * title followed by a ShowList of its series, as written by addPlaylists.
     */
    HomeAdapter playlistsAdapter;

    /**
     * Written to the saved state in onSaveInstanceState and read back in onCreateView.
     * setupLayoutManager sets it to LINEAR_LAYOUT_MANAGER whatever value it is given.
     */
    protected LayoutManagerType layoutManagerType;

    TextView titleView;
    RatingBar ratingBar;
    TextView seasonNumberView;
    TextView descriptionView;
    TextView spotlightView;

    TextView seasonView;

    /**
     * Its items come from namesMenu in loadShow, built in the same order as seasons after empty
     * seasons are dropped. An item click position can therefore be used directly as an index into
     * seasons.
     */
    WakaMaterialBetterSpinner seasonSpinner;

    LinearLayout continueWatchingLayout;
    TextView continueWatchingText;
    ProgressBar continueWatchingProgress;

    /**
     * On phones this view is looked up in the activity layout rather than in the fragment view,
     * and is stretched to most of the screen height. On tablets it is taken from the fragment's
     * own layout.
     */
    ImageView headerImage;

    /**
     * Reassigned for every row in buildEpisodeList, so after a build it points at the image of the
     * last row added.
     */
    ImageView episodeImageView;

    /**
     * Seasons of the loaded show, minus those with zero episodes. Starts as an empty list in
     * onCreateView and is replaced on each successful load.
     */
    ArrayList<CatalogueSeason> seasons;

    /**
     * Index into both seasons and the spinner items. It is set to 0 in onCreateView, or when a
     * reload leaves it past the last season, so a reload otherwise keeps the season picked last.
     */
    int selectedSeasonIndex;

    /**
     * Episodes of the season at selectedSeasonIndex, set at the start of each build.
     * updateDownloadState matches download data against this list by id to find a row position.
     */
    ArrayList<CatalogueEpisodeItem> episodes;

    LinearLayout episodeListLayout;
    /**
     * Rows inflated by buildEpisodeList, in the same order as episodes. The list is cleared and
     * refilled on each build, and an empty list makes updateDownloadState return early when it has
     * to look a row up.
     */
    ArrayList<LinearLayout> episodeLayouts;

    private Button watchlistButton;

    Button resumeButton;
    Activity activity;
    /**
     * Id of the show to load, read from the intent extra "idShowItem". A value of 0 makes loadShow
     * complete its callback without a request and makes toggleWatchlist do nothing.
     */
    int showId;

    /**
     * Mirrors the server watchlist state for this show. loadShow sets it from the response and
     * toggleWatchlist flips it only after an OK answer. updateWatchlistIcon draws it.
     */
    boolean followedByMe;

    /**
     * Used in this class only for isTablet(), which decides where the header image lives and how
     * large episode tags are drawn.
     */
    DialogHelper deviceInfo;

    /**
     * Taken from the hosting activity in onCreateView. Its gson instance also parses the show and
     * playlist responses.
     */
    WelleliaWebClient webClient;


    /**
     * Receives download updates from the shared downloader and redraws each reported row. It is
     * created once per view in onCreateView.
     */
    private DownloadsListener downloadListener;
    /**
     * True while downloadListener is not registered with the downloader. Each lifecycle callback
     * checks it before adding or removing, so each transition happens once.
     */
    private boolean detachedFromDownloads = false;

    /**
     * Cleared while a watchlist request is in flight, so extra taps on the watchlist button are
     * ignored. Both toggleWatchlist callbacks set it back to true whenever the activity is still
     * alive, including on failure.
     */
    private boolean contentReady;

    /**
     * Both values lead to the same LinearLayoutManager in setupLayoutManager. The value only
     * matters as what gets saved and restored across recreation.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    private LinearLayoutManager layoutManager;

    /**
     * Writes playlists into the adapter two slots at a time. Slots that already exist are
     * overwritten in place and missing ones are appended, so a second load replaces rather than
     * duplicates earlier entries. Entries past twice the new playlist count are left untouched.
     */
    final void addPlaylists(ArrayList<CuratedPlaylist> playlists) {
        List<Object> playlistsRenderModel = playlistsAdapter.getItems();
        // Position of the current playlist's label slot. The series slot is the next position,
        // hence the step of 2.
        int listIndex = 0;
        for (CuratedPlaylist playlist : playlists) {
            // Example: the adapter holds 4 items and 3 playlists arrive. Playlists 0 and 1
            // overwrite slots 0 to 3, then at listIndex 4 the size check fails and playlist 2 is
            // appended as slots 4 and 5.
            if (playlistsAdapter.getItems().size() > listIndex) {
                playlistsRenderModel.set(listIndex, new ColoredLabel(playlist.getName(), null));
                playlistsRenderModel.set(listIndex + 1, new ShowList(playlist.getSeries()));
            } else {
                playlistsAdapter.addItem(new ColoredLabel(playlist.getName(), null));
                playlistsAdapter.addItem(new ShowList(playlist.getSeries()));
            }
            listIndex += 2;
        }
        // Changes are made through the list returned by getItems, and addItem may not notify, so
        // one full refresh is sent after the loop.
        playlistsAdapter.notifyDataSetChanged();
    }

    final void showRatingDialog(int episodeItemId) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ShowRatingDialogFragment showRatingDialogFragment = ShowRatingDialogFragment.newInstance(episodeItemId);
        // Request code 300 is the one onActivityResult handles by reading "noteOverall" from the
        // dialog's result and applying it to the rating bar.
        showRatingDialogFragment.setTargetFragment(this, 300);
        showRatingDialogFragment.show(fm, "showRatingDialog");
    }

    /**
     * Picks the heart-minus icon when the show is already followed, offering removal, and
     * heart-plus otherwise. Callers must update followedByMe first.
     */
    final void updateWatchlistIcon(){
        if(followedByMe) {
            watchlistButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_heart_moins), null, null, null);
        } else {
            watchlistButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_heart_plus), null, null, null);
        }
    }

    /**
     * Current account, looked up in onCreateView. A null user counts as having no SVOD
     * subscription: SVOD-only rows are locked, and download controls and the watchlist button are
     * hidden.
     */
    User user = null;

    /**
     * One listener per row position, filled only for rows that show download controls. Other
     * entries stay null, which the animation click handler checks before attaching.
     */
    Animator.AnimatorListener[] downloadAnimations;
    /**
     * One flag per row position. A flag is set when a download tap starts a request and cleared
     * when the request fails, the animation ends or updateDownloadState sees real download data,
     * so a second tap meanwhile sends nothing.
     */
    Boolean[] episodeBusyFlags;

    /**
     * Rebuilds every episode row for the season at selectedSeasonIndex. It resets the per-row
     * arrays, empties the container and inflates one row per episode with its image, badges,
     * progress, tags and download controls. Each row is tagged with its position so
     * updateDownloadState can find it later.
     */
    final void buildEpisodeList() {
        // The build is posted to a Handler for the calling thread's looper, so it runs after the
        // current message has finished rather than inside the caller.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have lost its activity or context by the time the posted task
                // runs, and the inflater and Glide both need a live context.
                if(activity == null || getContext() == null) {
                    return;
                }
                // selectedSeasonIndex has to be a valid index into seasons here. loadShow resets
                // it to 0 when a reload leaves it out of range, and the spinner click writes a
                // position from the same ordering.
                episodes = seasons.get(selectedSeasonIndex).getEpisodes();
                // Both arrays are sized to the new season, so their indexes match episodeIndex for
                // each row. Any old references from a previous season become unreachable here.
                downloadAnimations = new Animator.AnimatorListener[episodes.size()];
                episodeBusyFlags = new Boolean[episodes.size()];
                int episodeCount = 0;
                // Old rows and their listeners are dropped before new ones are added. Without
                // this, rows from the previous season would stay under the new ones.
                episodeListLayout.removeAllViews();
                episodeLayouts.clear();

                new Random().nextInt(1000);
                for (final CatalogueEpisodeItem item : episodes) {
                    // Captured as a final copy because the listeners below need the position of
                    // this row, while episodeCount keeps changing.
                    final int episodeIndex = episodeCount;
                    episodeBusyFlags[episodeCount] = false;
                    // With a null root, the attach flag has no effect and the inflated layout
                    // itself is returned, which is why it can be cast to LinearLayout.
                    final LinearLayout episodeLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.show_detail_episode, null, true);

                    RelativeLayout imageLayout = episodeLayout.findViewById(R.id.rl_images);
                    imageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // An episode is locked when the user lacks a valid SVOD account and
                            // the episode is SVOD-only: not bought, not free, but offered with
                            // SVOD. A locked tap shows the subscribe dialog instead of playing.
                            if ((user == null || !user.isAccountValidSVOD()) &&
                                    (!item.isAlreadyBought() && !item.isHaveFree() && item.isHaveSVOD())) {

                                DialogHelper.createMessageDialogWithPositive(getActivity(), getString(R.string.free_title_plan), getString(R.string.svod_only_text_dialog), getString(R.string.sub_plan_cta_no_trial),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Context context = getContext();
                                                // The dialog can outlive the screen, so the context
                                                // is rechecked for type and for a finishing or
                                                // destroyed activity before the plan screen opens.
                                                if (context instanceof WelleliaActivity) {
                                                    WelleliaActivity activity = (WelleliaActivity) context;
                                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                                        AnalyticsTracker.logSubscribeBtnClick("show_detail");
                                                        WelleliaActivity.openChoosePlanScreen(getActivity());
                                                    }
                                                }
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();

                            } else {
                                ((WelleliaActivity) activity).playEpisode(activity, item.getId(), item.getPlayTime(), item.getDuration(), item.getTags(), item.isAlreadyBought(), item.isHaveFree(), item.isHaveSVOD());
                                // After starting playback, any existing download data for this
                                // episode is used to redraw its row. startDownload only refreshes
                                // the display.
                                WakaDownloadData dtrItem = WakaDownloader.getInstance().getDownloadData(item.getId());
                                if(dtrItem != null) {
                                    startDownload(dtrItem);
                                }
                            }
                        }
                    });

                    episodeImageView = episodeLayout.findViewById(R.id.iv_episode);

                    // The landscape placeholder shows until Glide loads the episode image, and
                    // high priority asks Glide to serve these rows early.
                    RequestOptions requestOptions = new RequestOptions()
                            .placeholder(R.drawable.ic_placeholder_land)
                            .priority(Priority.HIGH);

                    Glide.with(activity).load(item.getTrueImageUrl()).apply(requestOptions).into(episodeImageView);

                    LinearLayout vipLayout = episodeLayout.findViewById(R.id.ll_vip_only);
                    // Same lock test as the image click, so the VIP badge appears exactly on rows
                    // whose tap opens the subscribe dialog.
                    if ((user == null || !user.isAccountValidSVOD()) &&
                            (!item.isAlreadyBought() && !item.isHaveFree() && item.isHaveSVOD())) {
                        vipLayout.setVisibility(View.VISIBLE);
                    }

                    LinearLayout actionBtn = episodeLayout.findViewById(R.id.ll_actions_menu);
                    actionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row view is passed along with the item, so the popup can anchor
                            // to the tapped button.
                            showEpisodeMenu(view, item, episodeLayout);
                        }
                    });

                    TriangleLabelView triangle = episodeLayout.findViewById(R.id.tv_episodeNum);
                    triangle.setPrimaryText(Integer.toString(item.getNumero()));

                    ProgressBar progressWatching = episodeLayout.findViewById(R.id.progressWatchingBar);

                    // The bar is shown only when both values are non-zero, which also avoids
                    // dividing by a zero duration. Example: playTime 450 and duration 1800 give
                    // 450*100/1800 = 25 percent with integer division.
                    if (item.getPlayTime() != 0 && item.getDuration() != 0) {
                        progressWatching.setProgress(item.getPlayTime() * 100 / item.getDuration());
                        progressWatching.setVisibility(View.VISIBLE);
                    } else {
                        progressWatching.setVisibility(View.GONE);
                    }

                    TextView episodeTitle = episodeLayout.findViewById(R.id.tv_episodeTitle);
                    episodeTitle.setText(item.getMetaTitle());
                    episodeTitle.setTypeface(((WelleliaActivity) activity).mediumTypeface);

                    LinearLayout episodeTags = episodeLayout.findViewById(R.id.layout_tags);
                    ArrayList<Tags> episodeTagList = new ArrayList<Tags>();
                    ArrayList<ImageView> iconsList = new ArrayList<ImageView>();
                    ArrayList<TextView> textList = new ArrayList<TextView>();

                    // Converts 15 dp into pixels for the gap after each tag. Example: density 2.0
                    // gives 30 px.
                    int marginValue = (int) (15 * activity.getResources().getDisplayMetrics().density);

                    episodeTagList = item.getTags();

                    // Tags become either icon views or text views. A missing or empty tag list, or
                    // one whose entries all have null names, hides the tag area.
                    if (episodeTagList != null && !episodeTagList.isEmpty()) {
                        for (Tags tag : episodeTagList) {
                            if (tag.getName() != null) {
                                if (tag.isIcon() == true) {
                                    int drawableId = 0;
                                    // Only these five icon codes map to drawables. Any other code
                                    // leaves drawableId at 0 and the tag is skipped without a
                                    // view.
                                    if (tag.getIcon().contentEquals("20")) {
                                        drawableId = R.drawable.ic_icon_20;
                                    } else if (tag.getIcon().contentEquals("51")) {
                                        drawableId = R.drawable.ic_icon_51;
                                    } else if (tag.getIcon().contentEquals("hd")) {
                                        drawableId = R.drawable.ic_icon_hd;
                                    } else if (tag.getIcon().contentEquals("720")) {
                                        drawableId = R.drawable.ic_icon_720;
                                    } else if (tag.getIcon().contentEquals("4k")) {
                                        drawableId = R.drawable.ic_icon_4k;
                                    }

                                    if (drawableId != 0) {
                                        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
                                        // Multiply tints the icon with the show detail text color
                                        // so icons match the text tags.
                                        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.show_detail_text), PorterDuff.Mode.MULTIPLY);
                                        ImageView iconView = new ImageView(activity);
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        // The heights 46 and 40 are raw pixels passed to
                                        // LayoutParams, unlike the margin, which is scaled by
                                        // screen density.
                                        if (deviceInfo.isTablet() == true) {
                                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 46);
                                            lp.setMargins(0, 0, marginValue, 0);
                                            iconView.setLayoutParams(lp);
                                        } else {
                                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 40);
                                            lp.setMargins(0, 0, marginValue, 0);
                                            iconView.setLayoutParams(lp);
                                        }
                                        iconView.setImageDrawable(drawable);
                                        iconView.setAdjustViewBounds(true);
                                        iconsList.add(iconView);
                                    }
                                } else {
                                    // Tags that are not icons are drawn as their getText() value.
                                    // The font size is in dp: 22 on tablets and 15 otherwise.
                                    TextView tagTextView = new TextView(activity);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.setMargins(0, 0, marginValue, 0);
                                    tagTextView.setLayoutParams(lp);
                                    tagTextView.setText(tag.getText());
                                    if (deviceInfo.isTablet() == true) {
                                        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                                    } else {
                                        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                    }
                                    tagTextView.setTextColor(ContextCompat.getColor(activity, R.color.show_detail_text));
                                    textList.add(tagTextView);
                                }
                            }
                        }
                        // All text tags are added before all icon tags, whatever their order in
                        // the tag list.
                        for (TextView text : textList) {
                            episodeTags.addView(text);
                        }
                        for (ImageView img : iconsList) {
                            episodeTags.addView(img);
                        }

                        if (textList.isEmpty() && iconsList.isEmpty()) {
                            episodeTags.setVisibility(View.GONE);
                        } else {
                            episodeTags.setVisibility(View.VISIBLE);
                        }
                    } else {
                        episodeTags.setVisibility(View.GONE);
                    }

                    final ProgressBar dtrProgressBar = episodeLayout.findViewById(R.id.pb_dtr);
                    final LottieAnimationView dtrAnimationView = episodeLayout.findViewById(R.id.download_anim_view);
                    final ImageView dtrImageView = episodeLayout.findViewById(R.id.iv_dtr);

                    // Download controls appear only for a user with a valid SVOD account, or for
                    // an episode the user bought. Unlike playback, free episodes do not count
                    // here.
                    if(user != null && (user.isAccountValidSVOD() || item.isAlreadyBought()) ){
                        dtrProgressBar.setProgress(0);
                        // This listener fires when the download animation finishes. It swaps the
                        // animation for the progress bar at 0 and a stop icon, and frees the row
                        // for new taps.
                        downloadAnimations [episodeCount] = new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The fragment can be detached by the time the animation ends, so
                                // the activity is checked before posting the view changes to its
                                // UI thread.
                                if(getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dtrProgressBar.setVisibility(View.VISIBLE);
                                            dtrProgressBar.setProgress(0);
                                            dtrAnimationView.setVisibility(View.GONE);
                                            episodeBusyFlags[episodeIndex] = false;
                                            dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                                            dtrImageView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        };

                        // A tap on the status icon opens a menu whose choices depend on this
                        // episode's current download state.
                        dtrImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDownloadMenu(view, item, dtrProgressBar, dtrAnimationView, dtrImageView, episodeIndex);
                            }
                        });

                        // A tap on the animation view starts a download. This view is shown when
                        // the episode has no download data yet.
                        dtrAnimationView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The end listener is attached before the animation plays, so
                                // finishing the animation switches the row to the progress bar
                                // state.
                                if (downloadAnimations[episodeIndex] != null) {
                                    dtrAnimationView.addAnimatorListener(downloadAnimations[episodeIndex]);
                                }

                                // A tap starts a download only when isAnimating() is false and the row is
                                // not busy. The flag is set before the request, so taps during it
                                // are ignored.
                                if(!dtrAnimationView.isAnimating() && !episodeBusyFlags[episodeIndex]) {
                                    dtrAnimationView.playAnimation();
                                    episodeBusyFlags[episodeIndex] = true;

                                    ((WelleliaActivity) getActivity()).ensureLoggedInAndDownload(item.getId(), item.isAlreadyBought(), new RenewalCallback() {
                                        @Override
                                        public void onResult(boolean success, String licenseExpirationDate, WakaDownloadData wakaDownloadData) {
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // On failure, the end listener is removed before the
                                                        // animation is cancelled, so cancelling cannot run
                                                        // the end handler and replace the error icon with
                                                        // the stop icon. The row is then freed and shows the
                                                        // error icon.
                                                        if (!success) {
                                                            // show an error
                                                            dtrAnimationView.removeAnimatorListener(downloadAnimations[episodeIndex]);
                                                            dtrAnimationView.pauseAnimation();
                                                            dtrAnimationView.cancelAnimation();
                                                            dtrAnimationView.setVisibility(View.GONE);
                                                            episodeBusyFlags[episodeIndex] = false;
                                                            dtrImageView.setVisibility(View.VISIBLE);
                                                            dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                                                            dtrProgressBar.setVisibility(View.GONE);
                                                        }
                                                        // The bar is reset in both outcomes. On success,
                                                        // later download updates arrive through
                                                        // updateDownloadState.
                                                        dtrProgressBar.setProgress(0);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        // Rows of episodes that offer downloads show their current download state
                        // right away. Other rows keep the layout's default views.
                        if (item.isDtrAvailable()) {
                            WakaDownloadData episodeDownload = WakaDownloader.getInstance().getDownloadData(item.getId());
                            updateDownloadState(episodeDownload, dtrProgressBar, dtrAnimationView, dtrImageView);
                        }
                    } else {
                        dtrProgressBar.setVisibility(View.GONE);
                        dtrAnimationView.setVisibility(View.GONE);
                        dtrImageView.setVisibility(View.GONE);
                    }

                    // The tag "showdetail-item-" plus the row position is how updateDownloadState
                    // finds this row again, so it must stay in step with the index used for the
                    // per-row arrays.
                    episodeLayout.setTag("showdetail-item-" + episodeCount);
                    episodeLayouts.add(episodeLayout);
                    episodeListLayout.addView(episodeLayout);
                    episodeCount++;
                }
            }
        });
    }

    /**
     * Adds the show to the watchlist or removes it, depending on followedByMe. The button and
     * contentReady stay locked until the response arrives, and followedByMe changes only on an OK
     * result.
     */
    private void toggleWatchlist() {
        if(!contentReady) return;
        // A show id of 0 means nothing is loaded, so there is no show to add or remove.
        if(showId == 0) return;

        // Cleared before the request, so taps made while it is pending return at the first guard.
        contentReady = false;

        watchlistButton.setEnabled(false);

        if(followedByMe) {
            webClient.deleteFromWatchlist(showId, new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode resultCode, String errorString, String responseText) {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        // A failed call leaves followedByMe unchanged, so a retry from the dialog
                        // sends the same request again. A geo-restricted answer closes the
                        // activity. A bad request shows no dialog and enables the button again.
                        if(resultCode != WelleliaWebClient.ResultCode.OK) {
                            AlertDialog.Builder errorDialog = null;
                            if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                                watchlistButton.setEnabled(true);
                            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                errorDialog = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                            } else {
                                errorDialog = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        toggleWatchlist();
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        if(getActivity() != null && watchlistButton != null) {
                                            watchlistButton.setEnabled(true);
                                        }
                                    }
                                });
                            }

                            if(errorDialog != null) {
                                errorDialog.show();
                            }
                        } else {
                            watchlistButton.setEnabled(true);
                            followedByMe = !followedByMe;
                        }
                        // Reset even after a failure, so that the retry dialog's call to
                        // toggleWatchlist passes the guard. The icon is then redrawn from
                        // followedByMe, which is unchanged when the call failed.
                        contentReady = true;
                        updateWatchlistIcon();
                    }
                }
            });
        } else {
            // Adding mirrors the delete branch above: same error handling, same re-enabling of the
            // button, and the same flip of followedByMe on an OK result.
            webClient.addToWatchlist(showId, new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode resultCode, String errorString, String responseText) {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        if(resultCode != WelleliaWebClient.ResultCode.OK) {
                            AlertDialog.Builder errorDialog = null;
                            if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                                watchlistButton.setEnabled(true);
                            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                errorDialog = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                            } else {
                                errorDialog = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        toggleWatchlist();
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        if(getActivity() != null && watchlistButton != null) {
                                            watchlistButton.setEnabled(true);
                                        }
                                    }
                                });
                            }

                            if(errorDialog != null) {
                                errorDialog.show();
                            }
                        } else {
                            watchlistButton.setEnabled(true);
                            followedByMe = !followedByMe;
                        }
                        contentReady = true;
                        updateWatchlistIcon();
                    }
                }
            });
        }
    }

    /**
     * Requests the playlists linked to the given id and passes the parsed list to addPlaylists.
     * The callback's onComplete runs after each response received while the activity is alive,
     * including errors, before any dialog is answered.
     */
    public void fetchEpisodeDetails(int episodeId, final EpisodeCallback episodeCallback){
        if(getActivity() != null && !getActivity().isFinishing()) {
            ((WelleliaActivity) getActivity()).webClient.getPlaylistsById(2, episodeId, new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode resultCode, String errorString, String responseText) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if(resultCode != WelleliaWebClient.ResultCode.OK) {
                            AlertDialog.Builder errorDialog = null;
                            // A bad request shows no dialog and leaves the playlists unchanged,
                            // but still reaches onComplete below.
                            if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                                // ignore
                            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                errorDialog = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                            } else {
                                // Retry requests the same id with the same callback again. Cancel
                                // closes the whole activity rather than only dismissing the
                                // dialog.
                                errorDialog = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        fetchEpisodeDetails(episodeId, episodeCallback);
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        if(getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                            }

                            if(errorDialog != null) {
                                errorDialog.show();
                            }
                        } else {
                            try {
                                // The response must be a JSON array of playlists. A parse failure
                                // lands in the catch block below and the adapter keeps its current
                                // items.
                                CuratedPlaylist[] newPlaylists = webClient.gson.fromJson(responseText.toString(), CuratedPlaylist[].class);
                                ArrayList<CuratedPlaylist> playlistsResult = new ArrayList<CuratedPlaylist>(Arrays.asList(newPlaylists));
                                addPlaylists(playlistsResult);
                            } catch (Exception e) {
                                // Exceptions are sent to Crashlytics only when BoolConstants.DEBUG
                                // is false.
                                if(!BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                playlistsAdapter.notifyDataSetChanged();
                            }
                        }
                        // Runs for both outcomes, so callers waiting on the callback are released
                        // even when no playlists arrived.
                        episodeCallback.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Only redraws the row of this download, by looking its views up by episode id. It does not
     * start anything in the downloader.
     */
    public void startDownload(WakaDownloadData dtrItem){
        updateDownloadState(dtrItem, null, null, null);
    }
    /**
     * Redraws one row's download controls from its download data. Passing views uses them
     * directly; passing any null view makes the method find the row in the current season by
     * episode id. The row either gets the animation for a new download or the status icon, with
     * the progress bar visible only while downloading.
     */
    public void updateDownloadState(WakaDownloadData dtrItem, ProgressBar dtrProgressBar, LottieAnimationView dtrAnimationView, ImageView dtrImageView){
        CatalogueEpisodeItem episodeItem = null;
        if(dtrProgressBar == null || dtrAnimationView == null || dtrImageView == null){
            // Without built rows or a loaded season there is nothing to look up, for example
            // before the first show response.
            if(episodeLayouts == null || episodes == null || episodeLayouts.isEmpty() || episodes.isEmpty())
                return;
            int index = 0;
            // The loop position matches the row tag because rows were inflated in the order of
            // episodes.
            for (CatalogueEpisodeItem episode: episodes) {
                if(episode.getId() == dtrItem.episodeId){
                    episodeItem = episode;
                    break;
                }
                index++;
            }
            // An episode outside the current season leaves the views null, so the check after this
            // block returns without drawing anything. Example: season 2 is shown and an update for
            // a season 1 episode arrives.
            if (episodeItem != null) {
                LinearLayout episodeLayout = episodeListLayout.findViewWithTag("showdetail-item-" + index);
                dtrProgressBar = episodeLayout.findViewById(R.id.pb_dtr);
                dtrImageView = episodeLayout.findViewById(R.id.iv_dtr);
                dtrAnimationView = episodeLayout.findViewById(R.id.download_anim_view);

                // Example: a percentage of 42.6 is rounded to 43. A zero or negative value resets
                // the bar to 0.
                if(dtrItem.downloadPercentage > 0) {
                    dtrProgressBar.setProgress(Math.round(dtrItem.downloadPercentage));
                } else {
                    dtrProgressBar.setProgress(0);
                }
            }
        }

        if(dtrProgressBar == null || dtrAnimationView == null || dtrImageView == null) {
            return;
        }

        // Nothing is redrawn while the animation is running.
        if(dtrAnimationView.isAnimating()) {
            return;
        }

        // A null item or a state of 18 resets the row to the download animation at its first frame
        // with the icon hidden, so a tap on the animation can start a new download.
        if(dtrItem == null || dtrItem.downloadState == 18){
            dtrProgressBar.setProgress(0);
            dtrAnimationView.setProgress(0);
            dtrAnimationView.setVisibility(View.VISIBLE);
            dtrImageView.setVisibility(View.GONE);
        } else {
            // Any other state means the row is no longer waiting on a tap, so its busy flag is
            // cleared. The index comes from the same order the arrays were built in.
            if(episodes != null && !episodes.isEmpty()){
                //get episode index;
                int index = 0;
                for (CatalogueEpisodeItem episode : episodes) {
                    if (episode.getId() == dtrItem.episodeId) {
                        break;
                    }
                    index++;
                }

                // An id that is not found runs the index past the end of the list, and this length
                // check stops that from touching the array.
                if(episodeBusyFlags != null && index < episodeBusyFlags.length) {
                    episodeBusyFlags[index] = false;
                }
            }

            dtrAnimationView.setVisibility(View.GONE);
            dtrImageView.setVisibility(View.VISIBLE);
            // A license status of 2 overrides the download state: the row shows the orange error
            // icon whatever its state.
            if(dtrItem.getLicenseExpirationStatus() == 2) {
                dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_orange));
            } else {
                // States follow the ExoPlayer download constants. Completed shows a check mark,
                // failed shows an error icon and downloading shows a stop icon with the progress
                // bar.
                switch (dtrItem.downloadState) {
                    case Download.STATE_COMPLETED:
                        dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check));
                        break;
                    case Download.STATE_FAILED:
                        dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                        break;
                    case Download.STATE_DOWNLOADING:
                        dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                        if (dtrItem.downloadPercentage > 0) {
                            dtrProgressBar.setProgress(Math.round(dtrItem.downloadPercentage));
                        } else {
                            dtrProgressBar.setProgress(0);
                        }
                        dtrProgressBar.setVisibility(View.VISIBLE);
                        // Returns early so the progress bar stays visible; every other path
                        // reaches the line that hides it.
                        return;
                    default:
                        // A queued download shows a pause icon only while the downloader as a
                        // whole is paused. Any other state shows the stop icon with the bar reset.
                        if (dtrItem.downloadState == Download.STATE_QUEUED && WakaDownloader.getInstance().isPaused()) {
                            dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
                        } else {
                            dtrProgressBar.setProgress(0);
                            dtrImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                        }
                }
            }
        }
        // Reached by every path except an active download, so the progress bar shows only while a
        // download is running.
        dtrProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the per-episode popup with play and commentary actions. Play works like tapping the
     * row image but skips the SVOD lock check; commentary opens the episode detail screen.
     */
    public void showEpisodeMenu(View view, final CatalogueEpisodeItem item, final View episodeLayout){
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.episode_actions_menu, popupMenu.getMenu());
        // Both actions are forced visible here, so what the menu resource shows by default does
        // not matter for them.
        popupMenu.getMenu().findItem(R.id.action_play).setVisible(true);
        popupMenu.getMenu().findItem(R.id.action_commentary).setVisible(true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId() == R.id.action_play){
                    ((WelleliaActivity) getActivity()).playEpisode(getActivity(), item.getId(), item.getPlayTime(), item.getDuration(), item.getTags(), item.isAlreadyBought(), item.isHaveFree(), item.isHaveSVOD());
                    // Same follow-up as a row tap: any existing download data for the episode
                    // redraws its row.
                    WakaDownloadData dtrItem = WakaDownloader.getInstance().getDownloadData(item.getId());
                    if (dtrItem != null) {
                        startDownload(dtrItem);
                    }
                }
                else if(menuItem.getItemId() == R.id.action_commentary){
                    // The detail screen receives the episode id, play position, duration, free and
                    // SVOD flags and tags as extras. The bought flag is not passed.
                    Intent episodeProtoIntent = new Intent(getActivity(), EpisodeDetailActivity.class);
                    episodeProtoIntent.putExtra("episodeId", item.getId());
                    episodeProtoIntent.putExtra("episodePlaytime", item.getPlayTime());
                    episodeProtoIntent.putExtra("episodeDuration", item.getDuration());
                    episodeProtoIntent.putExtra("episodeHaveFree",item.isHaveFree());
                    episodeProtoIntent.putExtra("episodeHaveSVOD",item.isHaveSVOD());
                    episodeProtoIntent.putParcelableArrayListExtra("episodeTags", item.getTags());
                    ((WelleliaActivity) getActivity()).startActivity(episodeProtoIntent);
                    ((WelleliaActivity) getActivity()).overridePendingTransition(R.anim.left_in, R.anim.stay);
                }
                // Returns true for every item, so the click counts as handled even for ids this
                // listener does not know.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Builds the download popup for one row. The episode's download data decides which actions are
     * visible. The chosen action is handled, and the row is then redrawn from fresh download data.
     */
    public void showDownloadMenu(View view, final CatalogueEpisodeItem item, final ProgressBar progressBar, final LottieAnimationView animationView, final ImageView iconView, final int index){

        PopupMenu dtrMenu = new PopupMenu(getActivity(), view);
        dtrMenu.getMenuInflater().inflate(R.menu.dtr_actions, dtrMenu.getMenu());
        MenuItem menuItem;
        // Read once when the menu opens. Actions chosen later use this snapshot, though the final
        // redraw reads the data again.
        final WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(item.getId());
        if(data != null){
            // Each branch makes one action visible itself and leaves a second one in menuItem,
            // which the shared setVisible after the if/else reveals. Example: a completed download
            // shows play and delete.
            if(data.getLicenseExpirationStatus() == 2){
                menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_renew_licence);
                menuItem.setVisible(true);
                menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_delete_download);
            }else{
                // Downloading shows pause-all and cancel, failed shows try-again and cancel,
                // queued shows resume-all or pause-all (depending on whether the downloader is
                // paused) plus cancel, and completed shows play and delete.
                switch (data.downloadState) {
                    case Download.STATE_DOWNLOADING:
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_pause_all);
                        menuItem.setVisible(true);
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_cancel_download);
                        break;
                    case Download.STATE_FAILED:
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_try_again);
                        menuItem.setVisible(true);
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_cancel_download);
                        break;
                    case Download.STATE_QUEUED:{
                        if (WakaDownloader.getInstance().isPaused()) {
                            menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_resume_all);
                        } else {
                            menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_pause_all);
                        }
                        menuItem.setVisible(true);
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_cancel_download);
                    }
                        break;
                    case Download.STATE_COMPLETED:
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_play);
                        menuItem.setVisible(true);
                        menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_delete_download);
                        break;
                    // Any other state returns before show(), so no menu appears for it.
                    default: return;
                }
            }
        }else{
            // Without download data, try-again is the only action. Its handler below starts a
            // fresh download in that case.
            menuItem = dtrMenu.getMenu().findItem(R.id.dtr_action_try_again);
        }
        // Reveals the second action chosen in the branches above.
        menuItem.setVisible(true);
        dtrMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Plays from the stored download data, using its play position, duration and
                // bought flag. Tags are passed as null and the free and SVOD flags as false.
                if (menuItem.getItemId() == R.id.dtr_action_play) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if(data != null) {
                            ((WelleliaActivity) activity).playEpisode(getActivity(), data.episodeId, data.episodePlaytime, data.episodeDuration, null, data.userHasBought, false, false);
                            WakaDownloadData dtrItem = WakaDownloader.getInstance().getDownloadData(data.episodeId);
                            if (dtrItem != null) {
                                startDownload(dtrItem);
                            }
                        }
                    }
                } else if(menuItem.getItemId() == R.id.dtr_action_delete_download){
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Delete and cancel call the same downloader removal for this episode.
                        // They differ only in which download states show them.
                        WakaDownloader.getInstance().removeDownloadForEpisode(item.getId());
                    }
                } else if(menuItem.getItemId() == R.id.dtr_action_pause_all){
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Pauses every download in the downloader, not only this episode's.
                        WakaDownloader.getInstance().pauseAll();
                    }
                } else if (menuItem.getItemId() == R.id.dtr_action_cancel_download) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        WakaDownloader.getInstance().removeDownloadForEpisode(item.getId());
                    }
                } else if (menuItem.getItemId() == R.id.dtr_action_resume_all) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Resume restarts the download service only when the device is online,
                        // through DialogHelper.runWhenOnline.
                        DialogHelper.runWhenOnline(getContext(), () -> resumeAllDownloads());
                    }
                } else if (menuItem.getItemId() == R.id.dtr_action_renew_licence) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if(data != null){
                            ((WelleliaActivity) getActivity()).renewLicense(data.episodeId, new StatusCallback() {
                                // The status callback redraws the row with fresh download data
                                // after an OK renewal, on the UI thread and with the views passed
                                // to this menu.
                                @Override
                                public void onStatus(WelleliaWebClient.ResultCode resultCode) {
                                    if (resultCode == WelleliaWebClient.ResultCode.OK && getActivity() != null && !getActivity().isFinishing()) {
                                        final WakaDownloadData renewedData = WakaDownloader.getInstance().getDownloadData(item.getId());
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateDownloadState(renewedData, progressBar, animationView, iconView);
                                            }
                                        });
                                    }
                                }
                            }, new RenewalCallback() {
                                // The result callback handles failure: it hides the animation,
                                // frees the row and shows the error icon.
                                @Override
                                public void onResult(boolean result, String error, WakaDownloadData dtrData) {
                                    if(getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!result) {
                                                    // show an error
                                                    animationView.setVisibility(View.GONE);
                                                    episodeBusyFlags[index] = false;
                                                    iconView.setVisibility(View.VISIBLE);
                                                    iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else if (menuItem.getItemId() == R.id.dtr_action_try_again) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if(data != null){
                            // With existing data the downloader retries that stream. Without data
                            // a new login-checked download starts, showing the stop icon until the
                            // result arrives.
                            WakaDownloader.getInstance().retryDownloadStream(data);
                        }else {
                            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_stop));
                            ((WelleliaActivity) getActivity()).ensureLoggedInAndDownload(item.getId(), item.isAlreadyBought(), new RenewalCallback() {
                                @Override
                                public void onResult(boolean success, String licenseExpirationDate, WakaDownloadData wakaDownloadData) {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On failure this follows the same order as the
                                                // animation tap handler: the end listener is removed
                                                // before cancelling so the error icon stays.
                                                if (!success) {
                                                    // show an error
                                                    animationView.removeAnimatorListener(downloadAnimations[index]);
                                                    animationView.pauseAnimation();
                                                    animationView.cancelAnimation();
                                                    animationView.setVisibility(View.GONE);
                                                    episodeBusyFlags[index] = false;
                                                    iconView.setVisibility(View.VISIBLE);
                                                    iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_error));
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }

                // Every action ends with a redraw from the current download data. No redraw
                // happens when the downloader has no data for the episode.
                if (getActivity() != null && !getActivity().isFinishing()){
                    WakaDownloadData dtrItem = WakaDownloader.getInstance().getDownloadData(item.getId());
                    if(dtrItem != null) {
                        updateDownloadState(dtrItem, progressBar, animationView, iconView);
                    }
                }

                return true;
            }
        });
        dtrMenu.show();
    }

    /**
     * Starting the download service is the only step taken here to resume queued downloads.
     */
    private static void resumeAllDownloads() {
        WakaDownloader.getInstance().startService();
    }

    public ShowDetailFragment(){
    }

    /**
     * Installs a LinearLayoutManager on the playlist list while keeping the first fully visible
     * item in place. When no layout manager is set yet, it scrolls to position 0.
     */
    public void setupLayoutManager(LayoutManagerType layoutManagerType) {
        int curPosition = 0;
        if (playlistsRecycler.getLayoutManager() != null) {
            curPosition =
                    ((LinearLayoutManager) playlistsRecycler.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition();
        }

        // All three cases create the same LinearLayoutManager, so the argument does not change the
        // layout.
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getContext());
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getContext());
                break;
            default:
                layoutManager = new LinearLayoutManager(getContext());
        }

        this.layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        // Lets the layout manager prefetch 8 items when the list is nested in scrolling content.
        layoutManager.setInitialPrefetchItemCount(8);
        playlistsRecycler.setLayoutManager(layoutManager);
        playlistsRecycler.scrollToPosition(curPosition);
        // Any scroll marks the adapter as loading. Each call of this method adds one more scroll
        // listener.
        playlistsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                playlistsAdapter.setLoading(true);
            }
        });
    }

    LinearLayout showDetailWrapper;

    /**
     * Entry point for a normal, non-refresh load: a failed request shows the retry dialog instead
     * of a toast.
     */
    public void loadShowDetail(final EpisodeCallback episodeCallback){
        loadShow(episodeCallback, false);
    }

    /**
     * Shows the loading state, then fetches the show and fills every view from the response.
     * fetchEpisodeDetails follows each response and completes the callback; offline or with showId
     * 0, the callback completes at once. isFromRefresh turns a failure's retry dialog into a short
     * toast.
     */
    public void loadShow(final EpisodeCallback episodeCallback, boolean isFromRefresh){
        // Each load starts from the empty layout with only the loader visible. The detail content
        // stays hidden until a successful online response.
        emptyLayout.setVisibility(View.VISIBLE);
        showDetailWrapper.setVisibility(View.GONE);
        emptyLoader.setVisibility(View.VISIBLE);
        emptyMessageText.setVisibility(View.GONE);
        emptyTryAgainButton.setVisibility(View.GONE);
        // Offline, the message is set to offline mode and no request is sent. The message and
        // try-again button appear after 1000 ms.
        if(!NetworkUtils.isOnline(getActivity())) {
            if(emptyMessageText != null) {
                emptyMessageText.setText(getString(R.string.user_in_offline_mode));
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        emptyLoader.setVisibility(View.GONE);
                        emptyMessageText.setVisibility(View.VISIBLE);
                        emptyTryAgainButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            // Completes right away, without waiting for the delayed message, since no request will
            // follow.
            episodeCallback.onComplete();
            return;
        }
        if(emptyMessageText != null) {
            emptyMessageText.setText(getString(R.string.message_wellelia_call_error));
        }

        // showId stays 0 when the intent had no "idShowItem" extra, and then no request is sent.
        if(showId != 0) {
            webClient.getShowOrBundle(showId, new ResultCallback() {
                        @Override
                        public void onResult(WelleliaWebClient.ResultCode resultCode, String errorString, String responseText) {
                            // The message and try-again controls are shown before the result is
                            // checked. On success they sit inside the empty layout, which is
                            // hidden, so they are seen only on failure.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                emptyLoader.setVisibility(View.GONE);
                                emptyMessageText.setVisibility(View.VISIBLE);
                                emptyTryAgainButton.setVisibility(View.VISIBLE);
                                // A bad request shows nothing, a geo-restricted answer closes the
                                // activity from its dialog, and other failures give a toast on
                                // refresh or a retry dialog otherwise.
                                if (resultCode != WelleliaWebClient.ResultCode.OK) {
                                    AlertDialog.Builder errorDialog = null;
                                    if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                                        // ignore
                                    } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                                        errorDialog = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                dialog.dismiss();
                                                if (getActivity() != null) {
                                                    getActivity().finish();
                                                }
                                            }
                                        });
                                    } else {
                                        if(isFromRefresh){
                                            ToastManager.getInstance().show(getContext(), getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                                        }else {
                                            errorDialog = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    // Retry reloads with the same callback in
                                                    // non-refresh mode. Cancel closes the activity.
                                                    loadShowDetail(episodeCallback);
                                                    dialog.dismiss();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    dialog.dismiss();
                                                    if (getActivity() != null) {
                                                        getActivity().finish();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    if(errorDialog != null) {
                                        errorDialog.show();
                                    }
                                } else if (activity != null && getContext() != null) {
                                    DialogHelper deviceInfos = deviceInfo;
                                    // The content is shown only if the device is still online when
                                    // the response arrives. Otherwise the empty layout with its
                                    // try-again button stays up.
                                    if(NetworkUtils.isOnline(getActivity())) {
                                        showDetailWrapper.setVisibility(View.VISIBLE);
                                        emptyLayout.setVisibility(View.GONE);
                                    }

                                    try {
                                        // A parse failure, or any exception while filling the
                                        // views, is caught below and only logged. Views filled
                                        // before the failure keep their new values.
                                        final FullShowExtended episode = webClient.gson.fromJson(responseText.toString(), FullShowExtended.class);

                                        // Loads the high-quality header image first. On error, the
                                        // callback loads the standard image into the same view.
                                        Picasso.get().load(episode.getTrueHQImageUrl(true))
                                                .placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
                                                .noFade()
                                                .into(headerImage, new Callback() {
                                                    @Override
                                                    public void onError(Exception e) {
                                                        Picasso.get().load(episode.getTrueImageUrl())
                                                                .noFade()
                                                                .placeholder(ContextCompat.getDrawable(activity, R.drawable.ic_placeholder_portrait))
                                                                .into(headerImage);
                                                    }

                                                    @Override
                                                    public void onSuccess() {

                                                    }
                                                });

                                        // Sets the watchlist state and icon from the response, so
                                        // a reload brings followedByMe back in step with the
                                        // server.
                                        followedByMe = episode.isFollowedByMe();
                                        updateWatchlistIcon();

                                        titleView.setText(episode.getName());
                                        titleView.setTypeface(((WelleliaActivity) activity).mediumTypeface);
                                        ratingBar.setRating(episode.getRating());
                                        // The listener opens the rating dialog on finger release.
                                        // It returns true for every event, so the bar never
                                        // handles touches itself and changes only through the
                                        // dialog result.
                                        ratingBar.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                                switch (motionEvent.getAction()) {
                                                    case MotionEvent.ACTION_UP:
                                                        showRatingDialog(episode.getIdShowItem());
                                                        break;
                                                }
                                                return true;
                                            }
                                        });

                                        // Uses plural resources so the season count text agrees
                                        // with the number.
                                        seasonNumberView.setText(getResources().getQuantityString(R.plurals.nbSeasons, episode.getNbSeasons(), episode.getNbSeasons()));
                                        seasonNumberView.setTypeface(((WelleliaActivity) activity).regularTypeface);
                                        descriptionView.setTypeface(((WelleliaActivity) activity).regularTypeface);

                                        String synopsis = episode.getSynopsis();
                                        // The synopsis is parsed as HTML. A null or empty synopsis
                                        // hides the description view.
                                        Spanned spannedSynopsis = synopsis != null ? Html.fromHtml(synopsis) : null;
                                        if (synopsis != null && synopsis.length() > 0) {
                                            descriptionView.setText(spannedSynopsis);
                                            descriptionView.setVisibility(View.VISIBLE);
                                        } else {
                                            descriptionView.setVisibility(View.GONE);
                                        }

                                        spotlightView.setTypeface(((WelleliaActivity) activity).mediumTypeface);

                                        // The spotlight text shows when its end date is missing or
                                        // still ahead and the text is non-empty. Example: an end
                                        // date of tomorrow shows it; yesterday hides it.
                                        if(((episode.getSpotLightEnd() != null && episode.getSpotLightEnd().after(new Date())) || episode.getSpotLightEnd()==null) && episode.getSpotLight() != null && !episode.getSpotLight().isEmpty()){
                                            spotlightView.setVisibility(View.VISIBLE);
                                            spotlightView.setText(episode.getSpotLight());
                                        } else {
                                            spotlightView.setVisibility(View.GONE);
                                        }

                                        boolean isContinueWatching = episode.isContinueWatching();
                                        if(isContinueWatching && episode.getNextEpisodeToSee() != null){
                                            continueWatchingLayout.setVisibility(View.VISIBLE);
                                            continueWatchingText.setText(episode.getNextEpisodeToSee().getSeason().getName() + " : " + getContext().getString(R.string.episode_for_title) + " " + episode.getNextEpisodeToSee().getEpisodeNumber());
                                            // Partial progress is shown for an episode in
                                            // progress. When the next episode is to be started
                                            // fresh, the bar is 0.
                                            int progress = !episode.isContinueWatchingNextEpisode() ? episode.getProgressNextEpisode() : 0;
                                            continueWatchingProgress.setProgress(progress);
                                        } else {
                                            continueWatchingLayout.setVisibility(View.GONE);
                                        }


                                        // This local seasons list shadows the field, and only the
                                        // local is sorted and searched for the first playable
                                        // episode.
                                        ArrayList<CatalogueSeason> seasons = episode.getSeasons();
                                        CatalogueEpisodeItem firstEpisode = null;
                                        firstSeasonLoop:
                                        if (seasons != null) {
                                            // Seasons are sorted by start date in place, so the
                                            // first active season in the loop is the earliest one.
                                            Collections.sort(seasons, new Comparator<CatalogueSeason>() {
                                                public int compare(CatalogueSeason s1, CatalogueSeason s2) {
                                                    return (s1.getStartDate()).compareTo(s2.getStartDate());
                                                }
                                            });

                                            // only the first active season is searched for a playable episode
                                            for (CatalogueSeason season : seasons) {
                                                if(season.isActive()) {
                                                    ArrayList<CatalogueEpisodeItem> episodes = season.getEpisodes();
                                                    if (episodes != null) {
                                                        // Episodes are sorted by numero, so the first active
                                                        // episode visible to end users is the lowest
                                                        // numbered.
                                                        Collections.sort(episodes, new Comparator<CatalogueEpisodeItem>() {
                                                            public int compare(CatalogueEpisodeItem ep1, CatalogueEpisodeItem ep2) {
                                                                return ep1.getNumero().compareTo(ep2.getNumero());
                                                            }
                                                        });
                                                        for (CatalogueEpisodeItem episodeToPlay : episodes) {
                                                            if (episodeToPlay.isActive() && episodeToPlay.isVisibleForEndUser()) {
                                                                firstEpisode = episodeToPlay;
                                                                // The label sits on the enclosing if, so this break
                                                                // leaves the whole season search once a playable
                                                                // episode is found.
                                                                break firstSeasonLoop;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        final CatalogueEpisodeItem firstEpisodeObject = firstEpisode;
                                        // The button reads play by default, and continue or resume
                                        // when there is a next episode to see, depending on
                                        // isContinueWatchingNextEpisode.
                                        String buttonText = getContext().getString(R.string.resume_watching_play);
                                        if(isContinueWatching && episode.getNextEpisodeToSee() != null){
                                            buttonText =  episode.isContinueWatchingNextEpisode() ? getActivity().getString(R.string.resume_watching_continue) : getActivity().getString(R.string.resume_watching_resume);
                                        }

                                        // The button appears when there is an episode to jump to.
                                        // A click prefers the next episode to see and falls back
                                        // to the first playable episode found above.
                                        if(episode.getNextEpisodeToSee() != null || firstEpisodeObject != null) {
                                            resumeButton.setVisibility(View.VISIBLE);
                                            resumeButton.setText(buttonText);
                                            resumeButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if(episode.getNextEpisodeToSee() != null) {
                                                        ((WelleliaActivity) getActivity()).playEpisode(getActivity(), episode.getNextEpisodeToSee().getEpisodeId(), episode.getNextEpisodeToSee().getPlayTime(),episode.getNextEpisodeToSee().getDuration(),episode.getNextEpisodeToSee().getTags(), episode.getNextEpisodeToSee().isAlreadyBought(), episode.getNextEpisodeToSee().isHaveFree(), episode.getNextEpisodeToSee().isHaveSVOD());
                                                    } else {
                                                        ((WelleliaActivity) getActivity()).playEpisode(getActivity(), firstEpisodeObject.getId(), firstEpisodeObject.getPlayTime(), firstEpisodeObject.getDuration(), firstEpisodeObject.getTags(), firstEpisodeObject.isAlreadyBought(), firstEpisodeObject.isHaveFree(), firstEpisodeObject.isHaveSVOD());
                                                    }
                                                }
                                            });
                                        } else {
                                            resumeButton.setVisibility(View.GONE);
                                        }

                                        // The qualified name is needed because the local seasons
                                        // variable above shadows the field. The field is what
                                        // buildEpisodeList and the spinner read.
                                        ShowDetailFragment.this.seasons = episode.getSeasons();
                                        // configure spinner if seasons are available
                                        if (!ShowDetailFragment.this.seasons.isEmpty()) {
                                            seasonView.setVisibility(View.GONE);
                                            ArrayList<String> namesMenu = new ArrayList<>();
                                            ArrayList<CatalogueSeason> seasonsToRemove = new ArrayList<>();
                                            for (CatalogueSeason season : ShowDetailFragment.this.seasons) {
                                                // Names are collected only for seasons with
                                                // episodes. The rest are removed below, so spinner
                                                // positions line up with the remaining seasons.
                                                if (season.getNbTotalEpisodes() > 0) {
                                                    namesMenu.add(season.getName());
                                                }else{
                                                    //dont add season with empty episodes
                                                    seasonsToRemove.add(season);
                                                }
                                            }

                                            for (CatalogueSeason season : seasonsToRemove) {
                                                ShowDetailFragment.this.seasons.remove(season);
                                            }

                                            // Keeps the season picked before a reload unless it is
                                            // now out of range. Example: season index 3 was picked
                                            // and the reload has 2 seasons, so the index falls
                                            // back to 0.
                                            if (selectedSeasonIndex >= ShowDetailFragment.this.seasons.size()) {
                                                selectedSeasonIndex = 0;
                                            }

                                            if (!ShowDetailFragment.this.seasons.isEmpty()) {
                                                // A fresh adapter is set on each load. The spinner
                                                // text is set to the selected season so it shows
                                                // before any pick.
                                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, namesMenu.toArray(new String[0]));
                                                seasonSpinner.setText(ShowDetailFragment.this.seasons.get(selectedSeasonIndex).getName());
                                                seasonSpinner.setAdapter(adapter);
                                                seasonSpinner.setVisibility(View.VISIBLE);
                                                // Rows are built only when at least one non-empty
                                                // season remains. Otherwise the previous rows stay
                                                // in the list.
                                                buildEpisodeList();
                                                seasonSpinner.clearFocus();
                                            }
                                        }

                                        // Logged only when the show was filled without an
                                        // exception.
                                        AnalyticsTracker.logCatalogItemViewed(episode.getIdShowItem(), episode.getName());

                                    } catch (Exception e) {
                                        // getLocalizedMessage can return null, which Log.e is not
                                        // given here.
                                        if (e.getLocalizedMessage() != null) {
                                            Log.e("ShowDetailFragment", e.getLocalizedMessage());
                                        }
                                    }
                                }
                            }
                            // Runs after each show response, success or not, so the playlists load
                            // and the callback completes. fetchEpisodeDetails checks the activity
                            // itself.
                            fetchEpisodeDetails(showId, episodeCallback);
                        }
            });
        } else {
            // With no show id there is nothing to load, so the caller is released at once.
            episodeCallback.onComplete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 300:
                if(resultCode == Activity.RESULT_OK){
                    // -1 is the default when "noteOverall" is missing, and in that case the rating
                    // bar keeps its value.
                    float noteOverall = data.getExtras().getFloat("noteOverall", -1f);
                    if(noteOverall != -1f){
                        ratingBar.setRating(noteOverall);
                    }
                }
                break;

            case 20:
                if(getActivity() != null) {
                    // The reload runs after 500 ms with an empty callback, and only if the
                    // activity is still alive then.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                loadShowDetail(new EpisodeCallback() { @Override public void onComplete() { } });
                            }
                        }
                    }, 500);
                }
                break;
        }
    }

    LinearLayout emptyLayout;
    TextView emptyMessageText;
    LottieAnimationView emptyLoader;
    Button emptyTryAgainButton;

    @Override
    @Nullable
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, resets the per-view state, wires every view and listener, registers
        // the download listener, then starts the first load when the intent has extras. Without an
        // activity, only the inflated view is returned.
        final View view = inflater.inflate(R.layout.show_detail_fragment, container, false);
        // Reset on each new view so a recreated view does not keep the previous show or season.
        showId = 0;
        contentReady = true;
        selectedSeasonIndex = 0;
        activity = getActivity();
        episodeLayouts = new ArrayList<>();
        if (activity != null) {
            playlistsRecycler = view.findViewById(R.id.fl_ListPlaylists);
            ArrayList<Object> renderModel = new ArrayList<>();
            playlistsAdapter = new HomeAdapter(renderModel, this);
            playlistsRecycler.setAdapter(playlistsAdapter);
            playlistsRecycler.setHasFixedSize(false);
            playlistsRecycler.setNestedScrollingEnabled(true);

            layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
            if (savedInstanceState != null) {
                // Restore saved layout manager type.
                layoutManagerType = (LayoutManagerType) savedInstanceState
                        .getSerializable("layoutManager");
            }
            setupLayoutManager(layoutManagerType);

            // Created here so that isTablet() is available before the header image is chosen
            // below.
            deviceInfo = new DialogHelper(activity);
            this.seasons = new ArrayList<>();
            this.episodes = new ArrayList<>();
            followedByMe = false;
            contentReady = true;
            webClient = ((WelleliaActivity) activity).webClient;

            // The user is looked up by the web client's user id. A null result locks SVOD content
            // and hides the watchlist button and download controls.
            user = ((WelleliaActivity) getActivity()).userManager.getUser(((WelleliaActivity) getActivity()).webClient.getUserId());

            if (!deviceInfo.isTablet()) {
                headerImage = activity.findViewById(R.id.iv_header);
                // On phones, the header is sized to 80 percent of the screen height. Example: a
                // 2400 px tall display gives 1920 px.
                headerImage.setMinimumHeight((int) (NetworkUtils.getDisplayMetrics(getActivity()).heightPixels * 0.8));
                ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
                layoutParams.height = (int) (NetworkUtils.getDisplayMetrics(getActivity()).heightPixels * 0.8);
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
            episodeListLayout = view.findViewById(R.id.fl_listEpisode);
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

            // The watchlist button is offered only to users with a valid SVOD account.
            if ((user != null && user.isAccountValidSVOD())) {
                watchlistButton.setVisibility(View.VISIBLE);
            } else {
                watchlistButton.setVisibility(View.GONE);
            }

            emptyLayout = view.findViewById(R.id.ll_empty);
            emptyMessageText = view.findViewById(R.id.tv_message_empty);
            emptyLoader = view.findViewById(R.id.lav_loader_empty);
            emptyTryAgainButton = view.findViewById(R.id.bt_empty_try_again);
            showDetailWrapper = view.findViewById(R.id.ll_show_detail_wrapper);

            emptyTryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The try-again button reloads in refresh mode, so a new failure shows a toast
                    // instead of a retry dialog.
                    loadShow(new EpisodeCallback() { @Override public void onComplete() { } }, true);

                }
            });


            watchlistButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_heart_plus), null, null, null);
            resumeButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.ic_play_show), null, null, null);

            // A picked season becomes the selected index and the rows are rebuilt for it.
            // Positions match seasons because namesMenu was built in the same order.
            seasonSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedSeasonIndex = position;
                    buildEpisodeList();
                }
            });

            downloadListener = new DownloadsListener() {
                // Shows a not-enough-space toast when the error message reports ENOSPC, then
                // redraws every reported download's row, error or not.
                private void handleDownloadsResult(Throwable error, WakaDownloadData[] dataList) {
                    if(error != null) {
                        if (error.getMessage() != null && error.getMessage().contains("ENOSPC (No space left on device)")) {
                            ToastManager.getInstance().show(getContext(), getContext().getResources().getString(R.string.not_enough_space), Toast.LENGTH_SHORT);
                        }
                    }
                    // Rows are found by episode id in startDownload, so downloads of episodes
                    // outside the shown season are skipped there.
                    for (WakaDownloadData data : dataList) {
                        startDownload(data);
                    }
                }

                @Override
                public void onResult(WakaDownloadData[] dataList, @Nullable Throwable error) {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        // The view work is passed to the activity's UI thread, and only while the
                        // activity is alive.
                        getActivity().runOnUiThread(() -> handleDownloadsResult(error, dataList));
                    }
                }
            };
            // Registered once here. Afterwards, the pause, stop, start and resume callbacks switch the
            // registration using detachedFromDownloads.
            WakaDownloader.getInstance().addListener(downloadListener);
            detachedFromDownloads = false;
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                // getInt returns 0 when "idShowItem" is missing, which makes loadShow skip the
                // request.
                showId = bundle.getInt("idShowItem");
                activity.setTitle("");
                loadShowDetail(new EpisodeCallback() { @Override public void onComplete() { } });
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        // Unregisters on pause as well as on stop; the flag stops the second call from removing
        // twice. onResume and onStart register again.
        if (getActivity() != null) {
            if (!detachedFromDownloads) {
                WakaDownloader.getInstance().removeListener(downloadListener);
                detachedFromDownloads = true;
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            // onStart and onResume both re-register. Whichever runs first clears
            // detachedFromDownloads, so the other adds nothing.
            if (detachedFromDownloads) {
                WakaDownloader.getInstance().addListener(downloadListener);
                detachedFromDownloads = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreateView. setupLayoutManager resets the field to LINEAR_LAYOUT_MANAGER
        // anyway.
        outState.putSerializable("layoutManager", layoutManagerType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (detachedFromDownloads) {
                WakaDownloader.getInstance().addListener(downloadListener);
                detachedFromDownloads = false;
            }
        }
    }

    @Override
    public void onStop() {
        // Skipped while the activity is finishing. onPause, which runs before this and checks only
        // for an activity, has normally removed the listener by then.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!detachedFromDownloads) {
                WakaDownloader.getInstance().removeListener(downloadListener);
                detachedFromDownloads = true;
            }
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Only calls the superclass. All view setup happens in onCreateView.
        super.onViewCreated(view, savedInstanceState);
    }
}
