/*
 * Builds and maintains the home screen as a RecyclerView. Its HomeAdapter holds a block of section
 * slots (placeholder, continue watching, discover, free episodes, latest episodes, popular shows)
 * followed by curated playlist rows. Data comes either from list arguments in the fragment bundle
 * or from a network load through HomeLauncher and HomeLoadCallback. That load may chain a playlist
 * request through PlaylistResponseCallback before calling updateHome, while standalone playlist
 * loads go through ContentResponseCallback into addPlaylists. baseItemCount marks where the
 * section block ends, so playlist rows can be replaced behind it. Download statuses from the
 * downloader singleton are drawn into carousel item views while the listener is registered.
 */
package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItem;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.CuratedPlaylist;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.common.remoteconfig.data.BannerAlertConfig;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;

import prefs.PrefKeys;
import app.dialogs.DialogHelper;
import app.home2.ColoredLabel;
import app.home2.EmptyItem;
import app.home2.EpisodeCarouselAdapter;
import app.home2.ExtendedEpisodeList;
import app.home2.FreeEpisodeList;
import app.home2.HomeAdapter;
import app.home2.HomeLauncher;
import app.home2.LatestEpisodeList;
import app.home2.ShowList;
import app.home2.ShowListBase;
import app.downloads.notify.DownloadsListener;
import toasts.ToastManager;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wakanimapp.wakanimapp.R;

public class HomeFragment extends Fragment implements HomeAdapter.DownloadListener, EpisodeCarouselAdapter.RemovalListener {
    /**
     * Package-visible because ContentResponseCallback reads and redraws it directly.
     */
    HomeAdapter adapter;
    /**
     * Empty-state widgets. The loader shows while a request runs, and HomeLoadCallback or
     * PlaylistResponseCallback swap it for the message and retry button.
     */
    TextView emptyMessage;
    LottieAnimationView loader;
    Button retryButton;
    private DialogHelper dialogHelper;
    private LinearLayout emptyLayout;
    private User currentUser;
    private DownloadsListener downloadCallback;
    /**
     * True while downloadCallback is unregistered, so onPause and onStop remove it at most once
     * per registration and onResume re-adds it only after a removal.
     */
    private boolean listenerDetached = false;

    public HomeFragment() {
    }

    /**
     * Count of leading adapter items that belong to the section block; items past it are playlist
     * rows that addPlaylists drops and rebuilds. populateHome recomputes it.
     */
    private int baseItemCount;

    //recycler
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;


    private LinearLayoutManager layoutManager;
    /**
     * Written to the saved state and restored in onCreateView; setLayoutManagerType always resets
     * it to LINEAR_LAYOUT_MANAGER.
     */
    protected LayoutManagerType layoutManagerType;
    /**
     * Inflates the layout, sets up the adapter, and fills the list. If the bundle has at least one
     * non-empty list, those lists are rendered and playlists are fetched on their own. Otherwise
     * the empty layout is shown and home data plus playlists are requested as one chain. It then
     * sets up swipe-to-refresh, the layout manager and the download listener.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.home_fragment, container, false);
        // This field copy is the one updateCarouselDownload asks isTablet to choose its view-tag
        // scheme.
        dialogHelper = new DialogHelper(getActivity());

        Bundle bundle = this.getArguments();

        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true when the key was never stored, and it is read before being cleared, so
        // the banner can appear only on that first creation.
        boolean isInitialLaunch = sharedPreferences.getBoolean(PrefKeys.INITIAL_LAUNCH_KEY,
                true);
        setupBannerAlert(isInitialLaunch, view);
        // Stored as false with apply(), so every later onCreateView sees false and skips the
        // banner.
        sharedPreferences.edit().putBoolean(PrefKeys.INITIAL_LAUNCH_KEY,
                false).apply();
        baseItemCount = 0;
        recyclerView = view.findViewById(R.id.rcvGlobal);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        emptyLayout = view.findViewById(R.id.ll_empty);
        emptyMessage = view.findViewById(R.id.tv_message_empty);
        loader = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshHome(true);
            }
        });

        // Casts the host to the app's main activity type, which throws for any other host. The
        // user is looked up by the web client's current user id; requestHome treats a null user
        // like one without a valid SVOD account.
        currentUser = ((WelleliaActivity) getActivity()).userManager.getUser(((WelleliaActivity) getActivity()).webClient.getUserId());

        ArrayList<Object> items =
                new ArrayList<>();
        // The same fragment is handed to the adapter in several roles, including as its
        // DownloadListener and RemovalListener.
        adapter = new HomeAdapter(items, this, this, currentUser, this);
        recyclerView.setAdapter(adapter);

        // These empty defaults are replaced below; getParcelableArrayList returns null for a
        // missing key, hence the null checks.
        ArrayList<CatalogueEpisodeItemExtendedInformation> lastestEpisodeList =
                new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> lastestFreeEpisodeList =
                new ArrayList<>();
        ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodeList =
                new ArrayList<>();
        ArrayList<SmallEpisodeViewModel> lastestViewedEpisodeList =
                new ArrayList<>();
        ArrayList<CatalogueShow> lastestShowList =
                new ArrayList<>();
        ArrayList<CatalogueShow> mostPopularShowList =
                new ArrayList<>();
        if (bundle != null) {
            lastestViewedEpisodeList = bundle.getParcelableArrayList("lastestViewedEpisodeList");
            lastestEpisodeList = bundle.getParcelableArrayList("lastestEpisodeList");
            lastestFreeEpisodeList = bundle.getParcelableArrayList("lastestFreeEpisodeList");
            lastestShowList = bundle.getParcelableArrayList("lastestShowList");
            mostPopularShowList = bundle.getParcelableArrayList("mostPopularShowList");
            continueWatchingEpisodeList = bundle.getParcelableArrayList("continueWatchingEpisodeList");

            // One non-empty list is enough to render from the bundle. For example, only
            // mostPopularShowList with 3 shows still goes through populateHome, and the other
            // sections become EmptyItem pairs.
            if ((lastestViewedEpisodeList != null && !lastestViewedEpisodeList.isEmpty()) || (lastestEpisodeList != null && !lastestEpisodeList.isEmpty()) || (lastestFreeEpisodeList != null && !lastestFreeEpisodeList.isEmpty()) || (lastestShowList != null && !lastestShowList.isEmpty()) || (mostPopularShowList != null && !mostPopularShowList.isEmpty()) || (continueWatchingEpisodeList != null && !continueWatchingEpisodeList.isEmpty())) {
                populateHome(lastestViewedEpisodeList, lastestEpisodeList, lastestFreeEpisodeList, lastestShowList, mostPopularShowList,
                        continueWatchingEpisodeList);
                // Bundle data carries no playlists, so they are fetched separately and appended
                // through ContentResponseCallback with no forwarded callback.
                loadPlaylists();
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                // Nothing usable was passed in, so the empty state is shown while home and
                // playlists load together.
                requestHomeWithPlaylists();
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            requestHomeWithPlaylists();
        }


        recyclerView.requestFocus();
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(true);

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity()
                , R.color.colorSecondary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromSwipe();
            }
        });

        // Linear by default; on recreation the saved value replaces it.
        layoutManagerType =
                HomeFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            layoutManagerType = (HomeFragment.LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        setLayoutManagerType(layoutManagerType);

        // Each batch is posted through runOnUiThread, so the views are touched on the main thread
        // whatever thread the downloader reports from.
        downloadCallback =
                new DownloadsListener() {
                    @Override
                    public void onResult(WakaDownloadData[] statuses, @Nullable final
                    Throwable error) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only an error whose message contains the ENOSPC text
                                    // produces a toast. Other errors show nothing, and the
                                    // statuses are applied either way.
                                    if (error != null && error.getMessage() != null && error.getMessage().contains("ENOSPC " +
                                            "(No space left on device)") && getActivity() != null && !getActivity().isFinishing()) {
                                        ToastManager.getInstance().show(getContext(),
                                                getContext().getResources().getString(R.string.not_enough_space), Toast.LENGTH_SHORT);
                                    }

                                    // Statuses for episodes not shown in any carousel find no item
                                    // view and change nothing.
                                    for (WakaDownloadData status : statuses) {
                                        refreshDownload(status);
                                    }
                                }
                            });
                        }
                    }
                };
        // Registered here together with listenerDetached = false; onPause and onStop remove it,
        // and onResume re-adds it.
        WakaDownloader.getInstance().addListener(downloadCallback);
        listenerDetached = false;
        return view;
    }

    @Override
    public void onPause() {

        // The flag stops a second removal when onStop also runs.
        if (!listenerDetached){
            WakaDownloader.getInstance().removeListener(downloadCallback);
            listenerDetached = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.app_name);
            // Re-registers only after a removal, so the listener is never added twice. The first
            // resume after onCreateView sees false and does nothing.
            if (listenerDetached) {
                WakaDownloader.getInstance().addListener(downloadCallback);
                listenerDetached = false;
            }
        }
    }

    @Override
    public void onStop() {
        // onPause usually runs first and already sets the flag; removal is also skipped while the
        // activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing() && !listenerDetached) {
            WakaDownloader.getInstance().removeListener(downloadCallback);
            listenerDetached = true;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.app_name);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 20 triggers a plain reload of the sections without playlists.
        if (requestCode == 20 && getActivity() != null) {
            loadHome();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("layoutManager", layoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Plain load: empty data leads to a retry dialog, and no playlists are requested.
     */
    public void loadHome() {
        requestHome(false, false);
    }

    /**
     * Used by the retry button and swipe. With refresh true, an empty result only shows a toast
     * instead of the retry dialog.
     */
    public void refreshHome(boolean refresh) {
        requestHome(refresh, false);
    }

    /**
     * Shows the loader, then either switches to the offline empty state or starts the network
     * load. refresh controls how updateHome reports empty data. loadPlaylists decides whether
     * HomeLoadCallback chains a playlist request before updating.
     */
    public void requestHome(final boolean refresh, final boolean loadPlaylists) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The header stays hidden until the scroll listener from setLayoutManagerType shows it
            // again.
            adapter.setHeaderVisible(false);

            final HomeLauncher homeLauncher =
                    new HomeLauncher(getActivity());

            loader.setVisibility(View.VISIBLE);
            emptyMessage.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            // Offline: no request is sent. The list is hidden, the loader stays for 1000 ms, then
            // the offline message and retry button replace it.
            if (!NetworkUtils.isOnline(getActivity())) {

                emptyMessage.setText(getString(R.string.user_in_offline_mode));
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                stopRefreshing();
                adapter.notifyDataSetChanged();
                stopRefreshing();

                // The runnable checks the activity again because the fragment may have lost it
                // during the delay.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    loader.setVisibility(View.GONE);
                                    emptyMessage.setVisibility(View.VISIBLE);
                                    retryButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 1000);

                return;
            }
            // Set before the load so a failing load leaves the call-error text; updateHome
            // replaces it with the generic empty text when all data is empty.
            emptyMessage.setText(getString(R.string.message_wellelia_call_error));
            HomeLoadCallback callback = new HomeLoadCallback(this, loadPlaylists, refresh);
            // Accounts with a valid SVOD status go through loadHomeWithCallback; every other
            // account, including a null user, goes through refreshHomeWithCallback. Both report to
            // the same HomeLoadCallback.
            if (currentUser != null && currentUser.isAccountValidSVOD())
                homeLauncher.loadHomeWithCallback(((WelleliaActivity) getActivity()).webClient,
                        callback);
            else
                homeLauncher.refreshHomeWithCallback(((WelleliaActivity) getActivity()).webClient, callback);
        }
    }

    /**
     * Final step of a network load, called from HomeLoadCallback or PlaylistResponseCallback with
     * the flags of the originating requestHome call.
     */
    final void updateHome(boolean refresh, boolean loadPlaylists, ArrayList<SmallEpisodeViewModel> lastestViewedEpisodeList,
                          ArrayList<CatalogueEpisodeItemExtendedInformation> lastestEpisodeList,
                          ArrayList<CatalogueEpisodeItemExtendedInformation> lastestFreeEpisodeList, ArrayList<CatalogueShow> lastestShowList
            , ArrayList<CatalogueShow> mostPopularShowList, ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodeList,
                          ArrayList<CuratedPlaylist> playlists) {
        // Empty means the viewed, latest, show and popular lists and the playlists hold nothing;
        // the free and continue-watching lists are not checked. These four lists are dereferenced,
        // so they must be non-null, while playlists may be null.
        if ((lastestViewedEpisodeList.isEmpty() && lastestEpisodeList.isEmpty() && lastestShowList.isEmpty() && mostPopularShowList.isEmpty() && (playlists == null || playlists.isEmpty()))) {

            swipeRefreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyMessage.setText(getString(R.string.general_empty_text));
            // A refresh only toasts. A plain load opens a retry dialog: retry repeats the same
            // request, and exit finishes the activity.
            if (refresh) {
                if (getActivity() != null && !getActivity().isFinishing())
                    ToastManager.getInstance().show(getContext(),
                            getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
            } else {
                if (getActivity() != null && !getActivity().isFinishing())
                    DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestHome(refresh, loadPlaylists);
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
                    }).show();
            }
        } else {
            // Content path: shows the list, writes the sections, and then appends playlists after
            // baseItemCount.
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            populateHome(lastestViewedEpisodeList, lastestEpisodeList, lastestFreeEpisodeList,
                    lastestShowList, mostPopularShowList, continueWatchingEpisodeList);

            // Playlists are appended only when this load asked for them; null from a failed parse
            // leaves the existing rows.
            if (playlists != null && loadPlaylists) {

                addPlaylists(playlists);
            }
        }
        // Runs on both the empty and the content path, redrawing the outer list and every nested
        // slider adapter before ending the swipe indicator.
        adapter.notifyDataSetChanged();
        adapter.getBannerAdapter().notifyDataSetChanged();
        adapter.getPrimarySliderAdapter().notifyDataSetChanged();
        adapter.getSecondarySliderAdapter().notifyDataSetChanged();
        adapter.getExtendedSliderAdapter().notifyDataSetChanged();
        stopRefreshing();
    }

    public void requestHomeWithPlaylists() {
        requestHome(false, true);
    }

    public void loadPlaylists() {
        requestPlaylists(null);
    }

    /**
     * Requests playlists from the web client with argument 4, and the reply goes through
     * ContentResponseCallback. A null callback means the result is appended through addPlaylists;
     * otherwise the OK result is forwarded.
     */
    public void requestPlaylists(final ResultCallback callback) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((WelleliaActivity) getActivity()).webClient.getPlaylists(4,
                    new ContentResponseCallback(this, callback));
        }
    }

    /**
     * Replaces the trailing playlist rows. Everything after baseItemCount is dropped, then each
     * playlist adds a label row and a show row. A null or empty list keeps the current rows but
     * still redraws the list and stops refreshing.
     */
    final void addPlaylists(final ArrayList<CuratedPlaylist> playlists) {
        if (playlists != null && !playlists.isEmpty()) {
            if (adapter.getItems().size() > baseItemCount) {
                // Example: baseItemCount 11 with 15 items and 3 new playlists removes 4 rows and
                // adds 6, ending at 17 items.
                int nbPlaylists = adapter.getItems().size() - baseItemCount;
                for (int i = 0; i < nbPlaylists; ++i) {
                    // Removing from the tail keeps the section block's indices unchanged.
                    adapter.getItems().remove(adapter.getItems().size() - 1);
                }
            }

            for (CuratedPlaylist playlist : playlists) {
                adapter.addItem(new ColoredLabel(playlist.getName(), null));
                adapter.addItem(new ShowList(playlist.getSeries()));
            }
        }

        adapter.notifyDataSetChanged();
        stopRefreshing();
    }

    /**
     * The banner appears only on the initial launch, when the remote config enables it and its
     * message applies to the current locale. The close button just hides it in this view.
     */
    private void setupBannerAlert(boolean isInitialLaunch, View view) {
        Locale locale = getResources().getConfiguration().locale;
        BannerAlertConfig bannerAlertConfig = AppRemoteConfig.getInstance().getBannerAlertConfig();
        if (isInitialLaunch && bannerAlertConfig.isEnabled() && bannerAlertConfig.getBannerMessage().shouldDisplayMessage(locale)) {
            View bannerAlertViewLayout = view.findViewById(R.id.ll_banner_alert_view);
            TextView bannerAlertTextView = view.findViewById(R.id.tv_banner_alert_text);
            ImageButton bannerAlertCloseButton = view.findViewById(R.id.ib_banner_alert_close);
            bannerAlertViewLayout.setVisibility(View.VISIBLE);
            bannerAlertTextView.setText(bannerAlertConfig.getBannerMessage().getMessageWithLocale(locale));
            bannerAlertCloseButton.setOnClickListener(v -> hideBannerAlert(bannerAlertViewLayout, v));
        }
    }

    private static void hideBannerAlert(View bannerAlertViewLayout, View v) {
        bannerAlertViewLayout.setVisibility(View.GONE);
    }

    /**
     * Entry for downloader updates. Passing null views makes updateCarouselDownload look up the
     * item views itself.
     */
    public void refreshDownload(WakaDownloadData downloadStatus) {
        updateDownloadViews(downloadStatus, null, null, null);
    }

    /**
     * Applies one status to each slider adapter that exists and has a positive count. The episode
     * may sit in any of the three carousels.
     */
    public void updateDownloadViews(WakaDownloadData downloadStatus,
                                    ProgressBar progressBar,
                                    LottieAnimationView dtrAnimIv,
                                    ImageView dtrStatusIv) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (adapter.getPrimarySliderAdapter() != null && adapter.getPrimarySliderAdapter().getCount() > 0)
                updateCarouselDownload(downloadStatus, progressBar, dtrAnimIv, dtrStatusIv, adapter.getPrimarySliderAdapter());
            if (adapter.getSecondarySliderAdapter() != null && adapter.getSecondarySliderAdapter().getCount() > 0)
                updateCarouselDownload(downloadStatus, progressBar, dtrAnimIv, dtrStatusIv, adapter.getSecondarySliderAdapter());
            if (adapter.getExtendedSliderAdapter() != null && adapter.getExtendedSliderAdapter().getCount() > 0)
                updateCarouselDownload(downloadStatus, progressBar, dtrAnimIv, dtrStatusIv, adapter.getExtendedSliderAdapter());
        }
    }

    /**
     * Works in two phases. If any view is missing, the episode is located in the carousel's list
     * and its item view is found by tag in the ViewPager. The status is then drawn only if all
     * three views exist and the download animation is not playing.
     */
    public void updateCarouselDownload(WakaDownloadData status, ProgressBar progressBar,
                                       LottieAnimationView dtrAnimIv,
                                       ImageView dtrStatusIv, EpisodeCarouselAdapter carouselAdapter) {
        ArrayList<CatalogueEpisodeItemExtendedInformation> episodes = carouselAdapter.getEpisodes();
        if (progressBar == null || dtrAnimIv == null || dtrStatusIv == null) {
            // Look up the item views inside the carousel when none were passed in
            if ((carouselAdapter.getViewPager() != null && episodes != null && carouselAdapter.getViewPager().getChildCount() > 0) && !episodes.isEmpty()) {
                // episodeIndex is the absolute position in the list. index cycles 0, 1, 2 and
                // serves as the position inside a tablet page. Example: the fifth episode gets
                // episodeIndex 4 and index 1.
                int episodeIndex = 0, index = 0;
                CatalogueEpisodeItemExtendedInformation episode = null;
                for (CatalogueEpisodeItemExtendedInformation item : episodes) {
                    // Compares the id's int value with the status episode id and stops at the
                    // first match.
                    if (item.getId().intValue() == status.episodeId) {
                        episode = item;
                        break;
                    }
                    episodeIndex++;
                    index++;
                    if (index > 2) {
                        index = 0;
                    }
                }
                if (episode != null) {
                    if (dialogHelper != null && dialogHelper.isTablet()) {
                        // Tablet tags take the form "view-<page>-<index>". For example,
                        // episodeIndex 4 with getPageCount() 3 gives page 1 and the tag view-1-1.
                        int page = episodeIndex / carouselAdapter.getPageCount();
                        View vitem =
                                carouselAdapter.getViewPager().findViewWithTag("view-" + page +
                                        "-" + index);

                        // findViewWithTag returns null when that item view is not currently in the
                        // pager, and then nothing is drawn.
                        if (vitem == null) return;

                        progressBar = vitem.findViewById(R.id.pb_dtr);
                        dtrStatusIv = vitem.findViewById(R.id.iv_dtr);
                        dtrAnimIv =
                                vitem.findViewById(R.id.download_anim_view);

                        // The float percentage is rounded to an int; zero or below resets the bar.
                        if (status.downloadPercentage > 0) {
                            progressBar.setProgress(Math.round(status.downloadPercentage));
                        } else {
                            progressBar.setProgress(0);
                        }

                    } else {
                        // On phones each item view is tagged with its absolute position only.
                        View vitem =
                                carouselAdapter.getViewPager().findViewWithTag("view-" + episodeIndex);
                        if (vitem == null) return;

                        progressBar = vitem.findViewById(R.id.pb_dtr);
                        dtrStatusIv = vitem.findViewById(R.id.iv_dtr);
                        dtrAnimIv =
                                vitem.findViewById(R.id.download_anim_view);

                        if (status.downloadPercentage > 0) {
                            progressBar.setProgress(Math.round(status.downloadPercentage));
                        } else {
                            progressBar.setProgress(0);
                        }
                    }
                }
            }
        }


        // Nothing changes while the download animation is playing or if any view could not be
        // found.
        if (progressBar != null && dtrAnimIv != null && dtrStatusIv != null && !dtrAnimIv.isAnimating()) {
            // Every state other than 18 shows a status icon. State 18, or a null status, instead
            // shows the animation view reset to frame 0.
            if (status != null && status.downloadState != 18) {
                dtrAnimIv.setVisibility(View.GONE);
                // Finds the episode's position and clears its followed flag. When nothing matches,
                // index equals the list size and is written only if followedStates is longer than
                // the list.
                if (carouselAdapter.getEpisodes() != null && !carouselAdapter.getEpisodes().isEmpty()) {
                    int index = 0;
                    for (CatalogueEpisodeItem episode : carouselAdapter.getEpisodes()) {
                        if (episode.getId().intValue() == status.episodeId) {
                            break;
                        }
                        index++;
                    }
                    Boolean[] followedStates = carouselAdapter.getFollowedStates();
                    if (followedStates != null && index < followedStates.length)
                        followedStates[index] = Boolean.FALSE;
                }
                dtrStatusIv.setVisibility(View.VISIBLE);
                // License expiration status 2 is checked before the download state and gives the
                // orange error icon.
                if (status.getLicenseExpirationStatus() == 2) {
                    dtrStatusIv.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_orange));
                } else if (status.downloadState == Download.STATE_COMPLETED) {
                    dtrStatusIv.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_check));

                } else if (status.downloadState == Download.STATE_FAILED) {
                    dtrStatusIv.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_error));

                } else if (status.downloadState == Download.STATE_DOWNLOADING) {
                    dtrStatusIv.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_stop));
                    if (status.downloadPercentage > 0) {
                        progressBar.setProgress(Math.round(status.downloadPercentage));
                    } else {
                        progressBar.setProgress(0);
                    }
                    // Downloading is the only state that keeps the bar visible, so it returns
                    // before the final hide.
                    progressBar.setVisibility(View.VISIBLE);
                    return;
                } else if (status.downloadState == Download.STATE_QUEUED && WakaDownloader.getInstance().isPaused()) {
                    dtrStatusIv.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
                } else {
                    dtrStatusIv.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_stop));
                }
            } else {
                dtrAnimIv.setProgress(0);
                dtrAnimIv.setVisibility(View.VISIBLE);
                dtrStatusIv.setVisibility(View.GONE);
            }
            // Reached by every non-downloading outcome.
            progressBar.setVisibility(View.GONE);
        }
    }

    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void refreshFromSwipe() {
        refreshHome(true);
    }

    /**
     * Lays out the section block at positions 0–10: 0 is a placeholder, then each pair holds a
     * label and its list, or two EmptyItems, for continue watching (1–2), discover (3–4), free
     * (5–6), latest (7–8) and popular (9–10). An empty adapter gets all 11 items appended;
     * otherwise only slots with a non-empty list are overwritten. The viewed-episode list is not
     * placed in any slot.
     */
    public void populateHome(ArrayList<SmallEpisodeViewModel> lastestViewedEpisodeList,
                             ArrayList<CatalogueEpisodeItemExtendedInformation> lastestEpisodeList,
                             ArrayList<CatalogueEpisodeItemExtendedInformation> lastestFreeEpisodeList, ArrayList<CatalogueShow> lastestShowList
            , ArrayList<CatalogueShow> mostPopularShowList, ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodeList) {

        DialogHelper dialogHelper =
                new DialogHelper(getActivity());
        // The append path always ends at 11 (1 + 5 pairs). The in-place path counts only the slots
        // it touched: for example, 4 when only continue watching and popular shows have data.
        baseItemCount = 0;
        // The in-place path reads and removes indices up to 10, so the list needs at least 11
        // items.
        if (adapter.getItems().size() > 0) {
            List<Object> items = adapter.getItems();
            if (lastestShowList != null && !lastestShowList.isEmpty()) {
                if (items.get(0) instanceof EmptyItem) {
                    items.remove(0);
                    items.add(0, new EmptyItem());
                }
                baseItemCount++;
            }
            if (continueWatchingEpisodeList != null && !continueWatchingEpisodeList.isEmpty()) {
                // A label is created only if the slot still holds an EmptyItem; an existing label
                // is kept. The list slot after it is always replaced with the new data.
                if (items.get(1) instanceof EmptyItem) {
                    items.remove(1);
                    items.add(1, new ColoredLabel(getActivity().getResources().getString(R.string.continueWatching), null,
                            ColoredLabel.TextColor.WHITE_COLOR));
                }
                items.remove(2);
                items.add(2, new ExtendedEpisodeList(continueWatchingEpisodeList));
                baseItemCount += 2;
            }
            if (lastestShowList != null && !lastestShowList.isEmpty()) {
                if (items.get(3) instanceof EmptyItem) {
                    items.remove(3);
                    items.add(3, new ColoredLabel(getActivity().getResources().getString(R.string.home_title_discover), null));
                }
                items.remove(4);
                items.add(4, new ShowList(lastestShowList));
                baseItemCount += 2;
            }
            if (lastestFreeEpisodeList != null && !lastestFreeEpisodeList.isEmpty()) {
                if (items.get(5) instanceof EmptyItem) {
                    items.remove(5);
                    items.add(5, new ColoredLabel(getActivity().getResources().getString(R.string.home_title_lastepfree), null,
                            ColoredLabel.TextColor.WHITE_COLOR));
                }
                items.remove(6);
                items.add(6, new FreeEpisodeList(lastestFreeEpisodeList));
                baseItemCount += 2;
            }
            if (lastestEpisodeList != null && !lastestEpisodeList.isEmpty()) {
                if (items.get(7) instanceof EmptyItem) {
                    items.remove(7);
                    items.add(7, new ColoredLabel(getActivity().getResources().getString(R.string.home_title_lastep), null,
                            ColoredLabel.TextColor.WHITE_COLOR));
                }
                items.remove(8);
                items.add(8, new LatestEpisodeList(lastestEpisodeList));
                baseItemCount += 2;
            }
            if (mostPopularShowList != null && !mostPopularShowList.isEmpty()) {
                if (items.get(9) instanceof EmptyItem) {
                    items.remove(9);
                    items.add(9, new ColoredLabel(getActivity().getResources().getString(R.string.home_title_popular), null,
                            ColoredLabel.TextColor.BIG_WHITE_COLOR));
                }
                items.remove(10);
                items.add(10, new ShowListBase(mostPopularShowList));
                baseItemCount += 2;
            }
        } else {
            // Position 0 gets an EmptyItem whichever branch runs.
            if (lastestShowList != null && !lastestShowList.isEmpty()) {
                adapter.addItem(new EmptyItem());
            } else {
                adapter.addItem(new EmptyItem());
            }
            baseItemCount++;

            // Each section adds exactly two items, so the fixed indices used by the in-place path
            // and onRemoved stay valid.
            if (continueWatchingEpisodeList != null && !continueWatchingEpisodeList.isEmpty()) {
                adapter.addItem(new ColoredLabel(getActivity().getResources().getString(R.string.continueWatching), null,
                        ColoredLabel.TextColor.WHITE_COLOR));
                adapter.addItem(new ExtendedEpisodeList(continueWatchingEpisodeList));
            } else {
                adapter.addItem(new EmptyItem());
                adapter.addItem(new EmptyItem());
            }
            baseItemCount += 2;
            if (lastestShowList != null && !lastestShowList.isEmpty()) {
                adapter.addItem(new ColoredLabel(getActivity().getResources().getString(R.string.home_title_discover), null));
                adapter.addItem(new ShowList(lastestShowList));
            } else {
                adapter.addItem(new EmptyItem());
                adapter.addItem(new EmptyItem());
            }
            baseItemCount += 2;
            if (lastestFreeEpisodeList != null && !lastestFreeEpisodeList.isEmpty()) {
                adapter.addItem(new ColoredLabel(getActivity().getResources().getString(R.string.home_title_lastepfree), null,
                        ColoredLabel.TextColor.WHITE_COLOR));
                adapter.addItem(new FreeEpisodeList(lastestFreeEpisodeList));
            } else {
                adapter.addItem(new EmptyItem());
                adapter.addItem(new EmptyItem());
            }
            baseItemCount += 2;

            if (lastestEpisodeList != null && !lastestEpisodeList.isEmpty()) {
                adapter.addItem(new ColoredLabel(getActivity().getResources().getString(R.string.home_title_lastep), null,
                        ColoredLabel.TextColor.WHITE_COLOR));
                adapter.addItem(new LatestEpisodeList(lastestEpisodeList));
            } else {
                adapter.addItem(new EmptyItem());
                adapter.addItem(new EmptyItem());
            }
            baseItemCount += 2;

            if (mostPopularShowList != null && !mostPopularShowList.isEmpty()) {
                adapter.addItem(new ColoredLabel(getActivity().getResources().getString(R.string.home_title_popular), null,
                        ColoredLabel.TextColor.BIG_WHITE_COLOR));
                adapter.addItem(new ShowListBase(mostPopularShowList));
            } else {
                adapter.addItem(new EmptyItem());
                adapter.addItem(new EmptyItem());
            }
            baseItemCount += 2;
        }
        // Only the banner and the primary and secondary sliders are redrawn here, not the extended
        // slider.
        adapter.notifyDataSetChanged();
        adapter.getBannerAdapter().notifyDataSetChanged();
        adapter.getPrimarySliderAdapter().notifyDataSetChanged();
        adapter.getSecondarySliderAdapter().notifyDataSetChanged();
        stopRefreshing();
    }

    /**
     * Keeps the first fully visible position across the swap. Every enum value yields a
     * LinearLayoutManager with 8 prefetched items, and the stored type is reset to linear.
     */
    public void setLayoutManagerType(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        if (recyclerView.getLayoutManager() != null) {
            scrollPosition =
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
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

        this.layoutManagerType =
                HomeFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        layoutManager.setInitialPrefetchItemCount(8);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);

        // Each call adds another listener; any scroll shows the header that requestHome hid.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                adapter.setHeaderVisible(true);
            }
        });
    }

    /**
     * Adapter-driven path: the item views are supplied, so the tag lookup is skipped and drawing
     * goes straight into them.
     */
    @Override
    public void onDownload(WakaDownloadData downloadStatus,
                           ProgressBar progressBar,
                           LottieAnimationView dtrAnimIv,
                           ImageView dtrStatusIv) {

        updateDownloadViews(downloadStatus, progressBar, dtrAnimIv, dtrStatusIv);
    }

    /**
     * Removing position 0 turns the continue-watching slots 1 and 2 into EmptyItems; other
     * positions leave the list as it is, and no redraw is requested here.
     */
    @Override
    public void onRemoved(int position) {
        List<Object> items = adapter.getItems();
        if (position == 0) {
            items.remove(1);
            items.add(1, new EmptyItem());
            items.remove(2);
            items.add(2, new EmptyItem());

        }
    }

    /**
     * setLayoutManagerType builds the same LinearLayoutManager for both values.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }
}
