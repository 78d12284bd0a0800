/*
 * Shows the user's watchlist as a grid of episode cards with pull-to-refresh, live download state
 * on each card, and an empty view holding a loader, a message and a retry button. The initial
 * load, the retry button, a pull and a result for request code 20 all go through fetchWatchlist.
 * Its manual flag decides whether a failure shows a toast or a retry dialog. Download results
 * arrive through a listener on the shared downloader, which pause, stop and resume take off and
 * put back, guarded by the paused flag. The adapter's bind callback and that listener both end in
 * updateDownloadProgress, which finds a card's views itself when none are passed.
 */
package app.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import app.downloads.notify.DownloadsListener;
import app.watchlist.WatchlistAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import util.NetworkUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

public class WatchlistFragment extends Fragment implements WatchlistAdapter.DownloadStateListener, WatchlistAdapter.EpisodeRemovedListener {
    private WatchlistAdapter adapter;
    private GridView gridView;
    /**
     * Holds the last list that was loaded and sorted; updateDownloadProgress reads the adapter's
     * own list instead.
     */
    private ArrayList<SmallEpisodeViewModel> episodes;

    private int screenWidth;
    private DownloadsListener downloadListener;
    /**
     * True while the download listener is unregistered; it keeps the lifecycle methods from
     * removing or adding the listener twice.
     */
    private boolean paused = false;
    private LottieAnimationView loaderView;
    private Button retryButton;
    private TextView emptyMessage;

    private PtrClassicFrameLayout refreshLayout;
    private PtrClassicDefaultHeader refreshHeader;
    private DialogHelper helper;

    /**
     * Switches to the empty-watchlist text only once the adapter has no items left, such as after
     * the last episode is removed. A detached or finishing activity is skipped because getString
     * needs an attached fragment.
     */
    private void updateEmptyText() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if ((adapter != null) && (adapter.getCount() <= 0) && (emptyMessage != null)) {
                emptyMessage.setText(getString(R.string.watchlist_empty_text));
            }
        }
    }

    @Override
    public void bindDownloadState(WakaDownloadData data, ProgressBar progressBar, LottieAnimationView animationView, ImageView stateIcon) {
        // The adapter calls this while binding a card and passes that card's views, so
        // updateDownloadProgress skips its grid lookup.
        updateDownloadProgress(data, progressBar, animationView, stateIcon);
    }

    @Override
    public void onEpisodeRemoved() {
        updateEmptyText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 20 reloads as a non-manual fetch, so a failure there shows the retry dialog
        // rather than a toast.
        if ((requestCode == 20) && (getActivity() != null)) {
            reloadWatchlist();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.watchlist_fragment, container, false);

        helper = new DialogHelper(getActivity());
        screenWidth = helper.getScreenWidth();

        // The adapter starts with no episodes. This fragment is passed twice, as the download
        // state listener and as the episode removed listener.
        adapter = new WatchlistAdapter(getContext(), null, false, this, this);
        gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);

        LinearLayout emptyLayout = view.findViewById(R.id.ll_empty);
        emptyMessage = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);
        // The grid shows this layout whenever the adapter is empty, so the loader, message and
        // retry button appear only then.
        gridView.setEmptyView(emptyLayout);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshWatchlist(true);
            }
        });

        // The first fetch starts before refreshLayout is assigned further down, which is why the
        // offline path checks it for null before completing the refresh.
        initialLoad();

        // spacing is a share of the screen width, split across the columns and borders
        int nbrByRow = (helper.isTablet()) ? 3 : 2;
        // A 1080 pixel phone with two columns gives 0.1 * 1080 / 6 = 18, so spacing and padding
        // are 36. A 1600 pixel tablet with three gives 0.1 * 1600 / 8 = 20, doubled to 40.
        int padding = (int) Math.round(0.1 * screenWidth / (2 + (2 * nbrByRow)));

        gridView.setHorizontalSpacing(padding * 2);
        gridView.setVerticalSpacing(padding * 2);
        gridView.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        refreshLayout = view.findViewById(R.id.rotate_header_grid_view_frame);

        refreshHeader = new PtrClassicDefaultHeader(getContext());
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.addPtrUIHandler(refreshHeader);

        refreshHeader.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull counts as a manual refresh, so a failed request shows a short toast
                // instead of a retry dialog.
                refreshWatchlist(true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The library's default check lets a pull start only when the grid is scrolled to
                // its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts on release rather than as soon as the pull
        // passes 1.2 header heights. The header stays shown while loading.
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 100);

        // Hook for subclasses to adjust the refresh layout; this version does nothing.
        onRefreshViewReady(refreshLayout);

        downloadListener = new DownloadsListener() {
            @Override
            public void onResult(final WakaDownloadData[] data, @Nullable final Throwable error) {
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    // Results are moved onto the UI thread before any view is touched.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An out-of-space error produces a short toast. Every reported item is
                            // still redrawn, with or without an error.
                            if ((error != null) && (error.getMessage() != null) && error.getMessage().contains("ENOSPC (No space left on device)")) {
                                ToastManager.getInstance().showToast(getContext(), getContext().getResources().getString(R.string.not_enough_space), Toast.LENGTH_SHORT);
                            }
                            for (WakaDownloadData item : data) {
                                refreshItem(item);
                            }
                        }
                    });
                }
            }
        };
        WakaDownloader.getInstance().addListener(downloadListener);
        // Pairs with the removal in onPause; paused starts false so that removal happens once.
        this.paused = false;
        return view;
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            // Removing only when not already paused keeps onStop from removing the listener a
            // second time; onResume adds it back.
            if (!paused) {
                WakaDownloader.getInstance().removeListener(downloadListener);
                paused = true;
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            getActivity().setTitle(R.string.menu_watchlist);
            // Re-registers only after a pause or stop took the listener off, so it is never added
            // twice.
            if (paused) {
                WakaDownloader.getInstance().addListener(downloadListener);
                paused = false;
            }
        }
        AnalyticsTracker.logCatalogViewed();
    }

    @Override
    public void onStop() {
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            // onStop usually finds paused already set by onPause; this removal happens only while
            // the activity is not finishing.
            if (!paused) {
                WakaDownloader.getInstance().removeListener(downloadListener);
                paused = true;
            }
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.menu_watchlist);
    }

    protected void initialLoad() {
        fetchWatchlist(false);
    }

    /**
     * Resets the empty view to its loading state. It then takes the offline path or asks the web
     * client for the watchlist. The flag only changes how a failed request is reported.
     */
    protected void fetchWatchlist(boolean fromManualRefresh) {
        loaderView.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // The web client comes from the host, so the fragment must be attached to a
        // WelleliaActivity or the cast throws.
        WelleliaWebClient webClient = ((WelleliaActivity)getActivity()).webClient;

        if (!NetworkUtils.isOnline(getActivity())) {
            if (emptyMessage != null) {
                emptyMessage.setText(getString(R.string.user_in_offline_mode));
            }
            adapter.setEpisodes(null);
            adapter.notifyDataSetChanged();
            if (refreshLayout != null) {
                refreshLayout.refreshComplete();
            }

            // When offline, the loader stays up for one second before the offline message and
            // retry button appear. The fragment is checked again because it may have been detached
            // in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((getActivity() != null) && (!getActivity().isFinishing())) {
                        loaderView.setVisibility(View.GONE);
                        emptyMessage.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            return;
        }

        if (emptyMessage != null) {
            // The error text is set in advance so that a failed request already shows it. A
            // successful but empty result replaces it with the empty-watchlist text.
            emptyMessage.setText(getString(R.string.message_wellelia_call_error));
        }

        webClient.getWatchlist(new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode code, String message, String data) {
                // Results that arrive after the activity has gone are dropped.
                if ((getActivity() == null) || (getActivity().isFinishing())) {
                    return;
                }

                // Message and retry are shown for every result, but they are only visible when the
                // grid is empty, since they sit in its empty view.
                loaderView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                if (code == WelleliaWebClient.ResultCode.OK) {
                    try {
                        // Parsing and sorting share one try block: any exception, such as a
                        // malformed body, is only logged and the grid keeps its earlier contents.
                        SmallEpisodeViewModel[] episodesArray = webClient.gson.fromJson(data.toString(), SmallEpisodeViewModel[].class);
                        if (episodesArray == null) {
                            episodesArray = new SmallEpisodeViewModel[0];
                        }

                        if ((episodesArray.length <= 0) && (emptyMessage != null)) {
                            emptyMessage.setText(getString(R.string.watchlist_empty_text));
                        }

                        episodes = new ArrayList<SmallEpisodeViewModel>(Arrays.asList(episodesArray));
                        // Sorts by show name with String.compareTo, which is case-sensitive, so
                        // "Zeta" comes before "alpha".
                        Collections.sort(episodes, new Comparator<SmallEpisodeViewModel>() {
                            @Override
                            public int compare(SmallEpisodeViewModel first, SmallEpisodeViewModel second) {
                                return first.getShow().getName().compareTo(second.getShow().getName());
                            }
                        });

                        adapter.setEpisodes(episodes);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        if (ex.getLocalizedMessage() != null) {
                            Log.e("WatchlistFragment", ex.getLocalizedMessage());
                        }
                    }
                } else if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    AlertDialog.Builder builder;
                    // A geo restriction closes the host activity once its dialog is dismissed.
                    if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.show();
                    } else if (fromManualRefresh) {
                        ToastManager.getInstance().showToast(getContext(), getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                    } else {
                        // Retry reloads through initialLoad, so a second failure brings the dialog
                        // back; the other button closes the host activity.
                        builder = DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initialLoad();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.show();
                    }
                }
                // Reached for every result, including parse failures, so the pull-to-refresh
                // header is always released.
                refreshLayout.refreshComplete();
            }
        });
    }

    protected void onRefreshViewReady(PtrClassicFrameLayout refreshLayout) {
    }
    protected void reloadWatchlist() {
        fetchWatchlist (false);
    }
    protected void refreshWatchlist(boolean fromManualRefresh) {
        fetchWatchlist (fromManualRefresh);
    }

    /**
     * The download listener has no views to hand over, so updateDownloadProgress has to find the
     * card in the grid.
     */
    public void refreshItem(WakaDownloadData item) {
        updateDownloadProgress(item, null, null, null);
    }

    /**
     * Works in two stages. When any view is missing, it finds the episode's position in the
     * adapter list and, if that card is on screen, takes its views by the tag "watchlist-item-"
     * plus the position. With positions 2 to 7 visible, position 4 is updated and position 9 is
     * skipped. Then, with all three views present, it sets the card from the download state.
     */
    public void updateDownloadProgress(WakaDownloadData item, ProgressBar progressBar, LottieAnimationView animationView, ImageView downloadStateIcon) {
        // without given views, look up the visible grid cell of the episode
        if ((progressBar == null) || (animationView == null) || (downloadStateIcon == null)) {
            ArrayList<SmallEpisodeViewModel> episodes = adapter.getEpisodes();
            if ((gridView != null) && (episodes != null) && (gridView.getChildCount() > 0) && (!episodes.isEmpty())) {
                int row = 0;
                SmallEpisodeViewModel episodeModel = null;
                for (SmallEpisodeViewModel episode : episodes) {
                    if (episode.getEpisodeId() == item.episodeId) {
                        episodeModel = episode;
                        break;
                    }
                    row++;
                }

                if ((episodeModel != null) && (row >= gridView.getFirstVisiblePosition()) && (row <= gridView.getLastVisiblePosition())) {
                    View itemView = gridView.findViewWithTag("watchlist-item-" + row);
                    progressBar = itemView.findViewById(R.id.pb_dtr);
                    downloadStateIcon = itemView.findViewById(R.id.iv_dtr);
                    animationView = itemView.findViewById(R.id.download_anim_view);

                    // Progress is rounded to a whole percent, so 42.6 shows as 43; zero or
                    // negative values show as 0.
                    if (item.downloadPercentage > 0) {
                        progressBar.setProgress(Math.round(item.downloadPercentage));
                    } else {
                        progressBar.setProgress(0);
                    }
                }
            }
        }

        // A card whose animation is playing is left untouched.
        if ((progressBar != null) && (animationView != null) && (downloadStateIcon != null) && (!animationView.isAnimating())) {
            // A null item or state 18 resets the card to the animation view with empty progress.
            if ((item == null) || (item.downloadState == 18)) {
                progressBar.setProgress(0);
                animationView.setProgress(0);
                animationView.setVisibility(View.VISIBLE);
                downloadStateIcon.setVisibility(View.GONE);
            } else {
                // Finds the position the same way as above. If the episode is absent, the index
                // equals the list size, and the length check keeps the write inside the flags
                // array.
                if ((adapter != null) && (adapter.getEpisodes() != null) && (!adapter.getEpisodes().isEmpty())) {
                    int downloadRowIndex = 0;
                    for (SmallEpisodeViewModel episode : adapter.getEpisodes()) {
                        if (episode.getEpisodeId() == item.episodeId) {
                            break;
                        }
                        downloadRowIndex++;
                    }

                    Boolean[] downloadFlags = adapter.getDownloadFlags();
                    if ((downloadFlags != null) && (downloadRowIndex < downloadFlags.length)) {
                        downloadFlags[downloadRowIndex] = Boolean.FALSE;
                    }
                }
                animationView.setVisibility(View.GONE);
                downloadStateIcon.setVisibility(View.VISIBLE);
                // A license expiration status of 2 takes priority over the download state and
                // shows the orange error icon.
                if (item.getLicenseExpirationStatus() == 2) {
                    downloadStateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_orange));
                } else if (item.downloadState == Download.STATE_FAILED) {
                    downloadStateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error));
                } else if (item.downloadState == Download.STATE_COMPLETED) {
                    downloadStateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check));
                } else if (item.downloadState == Download.STATE_DOWNLOADING) {
                    downloadStateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                    if (item.downloadPercentage > 0) {
                        progressBar.setProgress(Math.round(item.downloadPercentage));
                    } else {
                        progressBar.setProgress(0);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // Only the downloading branch returns early, so the progress bar stays
                    // visible; every other branch reaches the line that hides it.
                    return;
                } else if ((item.downloadState == Download.STATE_QUEUED) && WakaDownloader.getInstance().isPaused()) {
                    downloadStateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
                } else {
                    downloadStateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                    progressBar.setProgress(0);
                }
            }

            progressBar.setVisibility(View.GONE);
        }
    }
}
