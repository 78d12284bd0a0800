/*
 * Lists the shows that have downloads, built from the downloader's records, grouped by show id and
 * sorted by title, and lets the user delete selected shows or everything through a contextual
 * action bar. A downloader listener, created in onCreateView, updates the visible rows in place
 * and rebuilds the whole list when any record reports state 18. The lifecycle methods add and
 * remove that listener in pairs through the unregistered flag. Tapping a row opens an episode
 * fragment on top of this one and installs a back-stack listener that restores the title.
 * populateShows needs onCreateView to have run first, because it uses the adapter and the views
 * created there.
 */
package com.wellelia.wakanimapp.test;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.DownloadsShow;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import app.dialogs.DialogHelper;
import app.downloads.notify.DownloadsListener;
import app.downloads.notify.DownloadTextFormatter;
import app.downloads.notify.ShowAdapter;
import toasts.ToastManager;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import wakanimapp.wakanimapp.R;

public class DownloadsFragment extends Fragment {

    /**
     * Holds the shows behind the list and keeps its own selection, which runs parallel to the
     * ListView's checked items.
     */
    private ShowAdapter adapter;
    private ListView listView;
    private PtrClassicDefaultHeader headerView;
    private LottieAnimationView loaderView;
    private DownloadsListener downloadsListener;

    private TextView emptyMessageView;
    private ImageView emptyImageView;

    private PtrClassicFrameLayout pullToRefreshLayout;

    /**
     * True while the listener is detached from the downloader, so it is never added twice or
     * removed twice.
     */
    private boolean unregistered = false;

    /**
     * At most one is kept. A row tap replaces it and onDestroy removes it.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;


    //================================================================================
    // Lifecycle
    //================================================================================

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads_fragment, container, false);

        new DialogHelper(getActivity());

        listView = view.findViewById(R.id.lv_downloads);

        pullToRefreshLayout = view.findViewById(R.id.rotate_header_grid_view_frame);

        headerView = new PtrClassicDefaultHeader(getContext());

        pullToRefreshLayout.setHeaderView(headerView);
        pullToRefreshLayout.addPtrUIHandler(headerView);
        headerView.setLastUpdateTimeRelateObject(this);
        // checkCanDoRefresh always answers false, so a pull never starts a refresh and
        // onRefreshBegin stays empty.
        pullToRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }
        });

        // Pulling moves the header at 1/1.7 of the finger's distance, and a release past 1.2
        // header heights counts as a refresh. The header closes in 200 ms, or 1000 ms once
        // refreshed.
        pullToRefreshLayout.setResistance(1.7f);
        pullToRefreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        pullToRefreshLayout.setDurationToClose(200);
        pullToRefreshLayout.setDurationToCloseHeader(1000);
        pullToRefreshLayout.setPullToRefresh(false);
        pullToRefreshLayout.setKeepHeaderWhenRefresh(true);
        pullToRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        LinearLayout emptyGridViewLayout = view.findViewById(R.id.ll_empty);
        emptyMessageView = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        emptyImageView = view.findViewById(R.id.iv_empty_dtr);

        // The empty layout appears whenever the adapter has no rows. populateShows later swaps its
        // loader for the message and image.
        listView.setEmptyView(emptyGridViewLayout);

        // A long press starts the action mode, and each later tap toggles a row's check.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Here you can do something when items are
                // selected/de-selected, such as update the title in the CAB
                mode.setTitle("" + listView.getCheckedItemCount() + " " + "Selected");
                // Mirrors the check into the adapter, whose selection the delete action reads. The
                // title uses the ListView's own count.
                adapter.toggleShow(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case R.id.delete:
                        SparseBooleanArray touchedShows = adapter.getSelectedShows();
                        // Walks the selected positions from highest to lowest, so each removal
                        // leaves the lower positions valid. With positions 1 and 3 selected,
                        // removing 3 first keeps 1 on the same show. Entries whose value is false
                        // were deselected and are skipped.
                        for (int i = touchedShows.size() - 1; i >= 0; i--) {
                            if (touchedShows.valueAt(i)) {
                                DownloadsShow selectedShow = adapter
                                        .getItem(touchedShows.keyAt(i));
                                if (selectedShow != null) {
                                    WakaDownloader.getInstance().removeDownloadsForShow(selectedShow.getId());
                                }

                                adapter.remove(selectedShow);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    // Empties the list and removes every download, whatever is selected.
                    case R.id.delete_all:
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        WakaDownloader.getInstance().removeAllDownloads();
                        mode.finish();
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.listview_menu, menu);
                return true;
            }

            // Keeps the adapter's selection in step with the ListView, which unchecks its rows
            // when the bar closes.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
                adapter.clearSelection();
            }

            // Returning false tells the framework that the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }

        });
        // Context <=> ShowAdapter <=> ListView

        adapter = new ShowAdapter(getContext(), new ArrayList<DownloadsShow>());
        listView.setAdapter(adapter);

        downloadsListener = new DownloadsListener() {
            @Override
            public void onResult(final WakaDownloadData[] datas, @Nullable Throwable error) {
                // Only the out-of-space message gets a toast. Any other error is silent, and the
                // records are still processed below.
                if (error != null && error.getMessage() != null
                        && error.getMessage().contains("ENOSPC (No space left on device)")) {
                    ToastManager.getInstance().show(getContext(),
                            getContext().getResources().getString(R.string.not_enough_space),
                            Toast.LENGTH_SHORT);

                }

                for (WakaDownloadData data : datas) {

                    // One record in state 18 is enough to rebuild the whole list, so the loop
                    // stops at the first one. populateShows leaves such records out.
                    if (data != null && data.downloadState == 18) {
                        populateShows();
                        break;
                    }
                }

                // Refresh the rows of the visible shows that have downloads
                final ArrayList<DownloadsShow> shows = adapter.getShows();
                if (!shows.isEmpty()) {
                    for (WakaDownloadData data : datas) {

                        DownloadsShow show = null;
                        int index = 0;

                        // Find the matching show
                        for (DownloadsShow s : shows) {
                            // Linear search for the show's id. Its index in the adapter list
                            // equals its list position.
                            if (s.getId() == data.showId) {
                                show = s;
                                break;
                            }
                            index++;
                        }
                        if (show == null) {
                            continue;
                        }
                        // getChildAt counts only on-screen children. With the first visible
                        // position 4, index 6 maps to child 2. Shows outside the visible range are
                        // skipped.
                        if (index >= listView.getFirstVisiblePosition() && index <= listView
                                .getLastVisiblePosition()) {
                            // Item currently visible
                            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());

                            // Update status
                            TextView tvStatus = v.findViewById(R.id.tv_status);
                            final String showStatus = DownloadTextFormatter.getShowStatusText
                                    (getActivity(),
                                            show.getId());

                            // An empty status hides the line instead of leaving a blank gap.
                            if (showStatus.length() > 0) {
                                tvStatus.setVisibility(View.VISIBLE);
                            } else {
                                tvStatus.setVisibility(View.GONE);
                            }
                            tvStatus.setText(showStatus);

                            // Update episode count and size
                            TextView tvEpisodesCount = v.findViewById(R.id
                                    .tv_nb_ep);
                            String downloadsSize = DownloadTextFormatter.formatDownloadedSize
                                    (getActivity(),
                                            show);

                            // The separator is added only when there is a size, so the row reads
                            // as the episode count alone or as the count, " | " and the size.
                            if (downloadsSize.length() > 0) {
                                downloadsSize = " | " + downloadsSize;
                            }

                            // The episode count both picks the plural form and fills its number.
                            String episodesCount = getActivity().getResources().getQuantityString
                                    (R.plurals
                                                    .nb_episode,
                                            show.getDownloadsEpisodesIdList().size(),
                                            show.getDownloadsEpisodesIdList().size());
                            tvEpisodesCount.setText(episodesCount + downloadsSize);
                        }
                    }
                }
            }
        };

        // First attach then populate
        WakaDownloader.getInstance().addListener(downloadsListener);
        // Registration is done here, so the flag must say attached.
        unregistered = false;

        return view;
    }

    @Override
    public void onPause() {

        // The flag lets onStop skip a second removal after this one.
        if (!unregistered) {

            // onStop is guarded by the same flag and skips its own removal after this one.
            WakaDownloader.getInstance().removeListener(downloadsListener);
            unregistered = true;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // The listener is added back only when an activity that is not finishing is present. The
        // list is rebuilt from the downloader on every resume in either case.
        AnalyticsTracker.logNewsViewed();
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.menu_downloads);
            
            if(unregistered) {
                WakaDownloader.getInstance().addListener(downloadsListener);
                unregistered = false;
            }
        }
        populateShows();
    }

    @Override
    public void onStop() {
        // Nothing here runs while the activity finishes.
        if (getActivity() != null && !getActivity().isFinishing()) {
            
            if(!unregistered) {
                WakaDownloader.getInstance().removeListener(downloadsListener);
                unregistered = true;
            }

            // Switching to CHOICE_MODE_NONE ends any open action mode, and switching back restores
            // long-press selection.
            if (listView != null) {
                listView.clearChoices();
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            }
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.menu_downloads);
    }

    @Override
    public void onDestroy() {
        // A listener left registered would keep setting the title after this fragment is gone.
        if (backStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroy();
    }
    //================================================================================
    // Downloads
    //================================================================================

    protected void populateShows() {
        // The rows are cleared and redrawn before the rebuild, so removed shows vanish even when
        // no show remains.
        adapter.clear();
        adapter.notifyDataSetChanged();
        final WakaDownloadData[] downloads = WakaDownloader.getInstance().getAllDownloads();

        ArrayList<DownloadsShow> shows = new ArrayList<DownloadsShow>();

        // Groups the records by show id. A record in state 18 or STATE_REMOVING neither creates a
        // show nor adds an episode. For example, show 5 with episodes 1 and 2, plus show 7 with
        // one record in STATE_REMOVING, gives a single row for show 5 holding [1, 2].
        for (int i = 0, len = downloads.length; i < len; i++) {
            WakaDownloadData data = downloads[i];
            boolean found = false;
            for (DownloadsShow show : shows) {
                if (show.getId() == data.showId) {
                    if (data.downloadState != 18 && data.downloadState != Download.STATE_REMOVING) {
                        show.getDownloadsEpisodesIdList().add(data.episodeId);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                ArrayList<Integer> episodes = new ArrayList<Integer>();
                if (data.downloadState != 18 && data.downloadState != Download.STATE_REMOVING) {
                    episodes.add(data.episodeId);
                    shows.add(new DownloadsShow(data.showTitle, data.showImageFileName, data.showId, episodes));
                }
            }
        }

        if (emptyMessageView != null) {
            emptyMessageView.setText(getString(R.string.download_list_empty_text));
        }

        // One second after each rebuild, the loader gives way to the empty message and image.
        // These show only through the list's empty view, and the run is skipped once the activity
        // is gone or finishing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                loaderView.setVisibility(View.GONE);
                emptyMessageView.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.VISIBLE);
            }
        }, 1000);

        if (!shows.isEmpty()) {
            // Trier par ordre alphabetique
            Collections.sort(shows, new Comparator<DownloadsShow>() {
                @Override
                public int compare(DownloadsShow t1, DownloadsShow t2) {
                    return t1.getTitle().compareTo(t2.getTitle());
                }
            });

            for (DownloadsShow show : shows) {
                // Rows are added straight into the adapter's list, which is why
                // notifyDataSetChanged must follow.
                adapter.getShows().add(show);
            }

            // Set again on each rebuild, replacing the earlier listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The episode screen receives the tapped show's id under "showId". The
                    // fragment is added over content_main rather than replacing this one, so this
                    // list stays underneath and back pops the "DownloadsEpisode" entry.
                    Fragment fragment = new app.ui.fragments.DownloadsFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle b = new Bundle();
                    b.putInt("showId", (adapter.getItem(position).getId()));
                    fragment.setArguments(b);
                    // animation de la classe
                    ft.setCustomAnimations(R
                                    .anim.left_in, R.anim.stay,
                            R.anim.stay, R.anim.right_out);

                    // le fragment est ajouter a la backstack
                    ft.addToBackStack("DownloadsEpisode");
                    ft.add(R.id.content_main, fragment, "DownloadsEpisode");
                    // The commit goes through even after the state has been saved, at the risk of
                    // being lost if the activity is restored.
                    ft.commitAllowingStateLoss();
                    // Listener pour le changement de nom ou pas dans le menu du nom du fragment quand on revient a ce
                    // fragment
                    if (backStackListener != null) {
                        // Drops the previous listener so that repeated taps leave only one
                        // registered.
                        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
                    }
                    backStackListener = new FragmentManager
                            .OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            // Any back-stack change, including popping the episode screen, puts
                            // this screen's title back.
                            getActivity().setTitle(R.string.menu_downloads);
                        }
                    };
                    getFragmentManager().addOnBackStackChangedListener(backStackListener);
                }

            });
            adapter.notifyDataSetChanged();
        }

    }

}
