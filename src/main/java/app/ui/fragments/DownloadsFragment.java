/*
 * Shows the downloaded episodes of one show in a list grouped by season, lets the user delete some
 * or all of them through a multi-select action bar, and keeps each row's progress bar and status
 * icon current. onCreateView reads the show id, wires the list, footer, adapter and action mode,
 * fills the rows through loadDownloads and registers a listener with the downloader. onPause and
 * onStop unregister that listener and onResume registers it again, with the finishing flag making
 * sure it is never added or removed twice. Row refreshes all go through bindItemView, and whenever
 * the list ends up with no rows the fragment backs out once through goBack.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.DownloadsEpisode;
import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.dialogs.DialogHelper;
import app.downloads.notify.DownloadsListener;
import app.downloads.notify.EpisodeAdapter;
import app.downloads.notify.EpisodeItem;
import app.downloads.notify.ListItem;
import app.downloads.notify.SeasonItem;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

/**
 * The adapter calls back into this fragment through updateItemViews to paint a row it is binding,
 * onDataChanged after its item list changes, and prepareMenu to reset the selection mode.
 */
public class DownloadsFragment extends Fragment implements EpisodeAdapter.DownloadViewUpdater, EpisodeAdapter.ListChangeListener, EpisodeAdapter.DownloadListItem {

    /**
     * Holds a flat list of season header items, each followed by its episode items; an index into
     * getItems() is also the number in the row tag that bindItemView searches for.
     */
    private EpisodeAdapter     adapter;
    private PtrClassicFrameLayout refreshLayout;
    private PtrClassicDefaultHeader  header;

    /**
     * Stays -1 when the arguments carry no "showId"; in that case no downloads are loaded, the
     * footer button is hidden and "delete all" does nothing.
     */
    private int showId;
    private TextView      emptyText;
    private LottieAnimationView loaderView;
    private ImageView     emptyImage;
    private ListView      listView;
    // Set once the fragment has navigated back, so it only happens once
    private boolean paused = false;
    // True while the download listener is unregistered
    private boolean finishing = false;
    /**
     * Created once in onCreateView; the same instance is passed to every addListener and
     * removeListener call, so removal matches the registration.
     */
    private DownloadsListener downloadCallback;
    private RelativeLayout footerView;
    private Button moreButton;

    /**
     * Leaves the screen only while the activity is alive and the adapter has zero items; the
     * footer view belongs to the ListView, not the adapter, so it is not counted.
     */
    private void goBackIfEmpty() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (adapter != null && adapter.getCount() <= 0) {
                goBack();
            }
        }
    }

    /**
     * Rebuilds every row from the downloader's records for showId; the adapter is cleared first,
     * so repeated calls never duplicate rows, and a null adapter (before onCreateView) makes this
     * a no-op.
     */
    private void loadDownloads() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        adapter.notifyDataSetChanged();
        WakaDownloadData[] downloads = WakaDownloader.getInstance().getDownloadsForShow(showId);
        ArrayList<DownloadsEpisode> downloadsEpisodes = new ArrayList<>();
        // Skips any record whose episode id was already taken, so only the first record per
        // episode becomes a row; the inner scan makes this quadratic in the number of records.
        for (WakaDownloadData download : downloads) {
            boolean contains = false;
            for (DownloadsEpisode downloadsEpisode : downloadsEpisodes) {
                if (downloadsEpisode.getId() == download.episodeId) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                continue;
            }
            DownloadsEpisode episode = new DownloadsEpisode(
                    download.episodeTitle,
                    download.episodeNumber,
                    download.episodeDuration,
                    (int) download.downloadedBytes,
                    download.episodeImageFileName,
                    download.episodeId,
                    download.episodePlaytime,
                    download.epSeasonId,
                    download.epSeasonTitle
            );
            downloadsEpisodes.add(episode);
        }
        if (emptyText != null) {
            emptyText.setText(getString(R.string.download_list_empty_text));
        }
        // Keeps the loader animation up for one second before the empty-state text and image
        // replace it; the activity check stops the callback from touching views once the activity
        // is finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loaderView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
        if (!downloadsEpisodes.isEmpty()) {
            Collections.sort(downloadsEpisodes, new Comparator<DownloadsEpisode>() {
                @Override
                public int compare(DownloadsEpisode e1, DownloadsEpisode e2) {
                    return e1.getNumero().compareTo(e2.getNumero());
                }
            });
            // Group the episodes by season title, keeping the sorted order
            LinkedHashMap<String, ArrayList<DownloadsEpisode>> seasonMap = new LinkedHashMap<>();
            // Because the map keeps insertion order, seasons appear in the order of their lowest
            // sorted episode: episodes 1 (S2), 2 (S1), 3 (S2) give S2 with 1 and 3, then S1 with
            // 2.
            for (DownloadsEpisode downloadsEpisode : downloadsEpisodes) {
                if (!seasonMap.containsKey(downloadsEpisode.getEpSeasonTitle())) {
                    seasonMap.put(downloadsEpisode.getEpSeasonTitle(), new ArrayList<>());
                }
                seasonMap.get(downloadsEpisode.getEpSeasonTitle()).add(downloadsEpisode);
            }
            // Each season contributes one header item followed by its episode items, which is why
            // item positions count headers as well as episodes.
            for (Map.Entry<String, ArrayList<DownloadsEpisode>> stringArrayListEntry : seasonMap.entrySet()) {

                String seasonTitle = stringArrayListEntry.getKey();
                ArrayList<DownloadsEpisode> episodeList = stringArrayListEntry.getValue();
                adapter.getItems().add(new SeasonItem(seasonTitle));
                for (DownloadsEpisode downloadsEpisode : episodeList) {
                    EpisodeItem episodeItem = new EpisodeItem(downloadsEpisode);
                    adapter.getItems().add(episodeItem);
                }

            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Item type 0 marks an episode row; header rows fall through and do nothing.
                    ListItem listItem = adapter.getItem(position);
                    if (listItem.getItemType() == 0) {
                        DownloadsEpisode downloadsEpisode = (DownloadsEpisode) listItem;
                        WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(downloadsEpisode.getId());
                        // Only a fully downloaded episode starts playback; after that the record
                        // is fetched again and its row repainted so the row shows its current
                        // state.
                        if (data != null && data.downloadState == Download.STATE_COMPLETED){
                            ((WelleliaActivity) getActivity()).playEpisode(getActivity(),
                                    data.episodeId,
                                    data.episodePlaytime,
                                    data.episodeDuration,
                                    null,
                                    data.userHasBought,
                                    false,
                                    false);
                            WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(data.episodeId);
                            if (downloadData != null) {
                                updateItem(downloadData);
                            }
                        }
                    }
                }
            });
            // One notify after all items are appended refreshes the list once instead of per row.
            adapter.notifyDataSetChanged();
        }
        // Unlike goBackIfEmpty this does not check the activity, but goBack's paused flag still
        // limits it to a single back press.
        if (adapter != null && adapter.getCount() <= 0) {
            goBack();
        }
    }

    @Override
    public void updateItemViews(WakaDownloadData download, final ProgressBar progressBar, final ImageView dtrIcon) {
        // The adapter supplies the row's own views, so bindItemView skips its row lookup.
        bindItemView(download, progressBar, dtrIcon);
    }

    @Override
    public void prepareMenu() {
        // Switching the choice mode to none and back ends any open selection action mode and drops
        // the checks while keeping multi-select available; onStop does the same.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (listView != null) {
                listView.clearChoices();
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            }
        }
    }

    @Override
    public void onDataChanged() {
        goBackIfEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with request code 20 reloads the rows, as the downloads may have changed
        // while the other screen was open.
        if (requestCode == 20) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                loadDownloads();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.downloads_fragment, container, false);
        // getArguments() must be non-null here; a missing key yields -1.
        showId = getArguments().getInt("showId", -1);

        new DialogHelper(getActivity());
        listView = root.findViewById(R.id.lv_downloads);

        refreshLayout = root.findViewById(R.id.rotate_header_grid_view_frame);
        header = new PtrClassicDefaultHeader(getContext());

        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        header.setLastUpdateTimeRelateObject(this);
        // checkCanDoRefresh always returns false, so a refresh can never start and onRefreshBegin
        // has nothing to do.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            }
        });
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);

        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);

        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 100);
        LinearLayout emptyView = root.findViewById(R.id.ll_empty);
        emptyText = root.findViewById(R.id.tv_message_empty);
        loaderView = root.findViewById(R.id.lav_loader_empty);
        emptyImage = root.findViewById(R.id.iv_empty_dtr);
        // Inflated with the list as parent only for layout parameters, then added as a
        // non-selectable footer, so taps on it never select a row.
        footerView = (RelativeLayout) inflater.inflate(R.layout.downloads_episodes_footer_view, listView, false);
        moreButton = footerView.findViewById(R.id.btn_more_episodes);
        listView.addFooterView(footerView, null, false);
        // The list shows ll_empty by itself whenever the adapter has no items, which is where the
        // loader, empty text and image live.
        listView.setEmptyView(emptyView);
        // The fragment is passed three times, once for each adapter callback interface it
        // implements.
        adapter = new EpisodeAdapter(getContext(), new ArrayList<ListItem>(), this, this, this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        SparseBooleanArray selectedItems = adapter.getSelectedItems();
                        // Walks the selection from last to first so removing an item never shifts
                        // the positions still to be handled: with positions 2 and 5 selected, 5
                        // goes first and 2 still names the same item.
                        for (int i = selectedItems.size() - 1; i >= 0; --i)
                            if (selectedItems.valueAt(i)) {
                                ListItem listItem = adapter.getItem(selectedItems.keyAt(i));
                                // Only episode rows are removed from the list and from the
                                // downloader; season headers in the selection are ignored.
                                if (listItem.getItemType() == 0) {
                                    DownloadsEpisode episode = (DownloadsEpisode) listItem;

                                    adapter.removeItem(listItem);
                                    final int episodeId = episode.getId();
                                    WakaDownloader.getInstance().removeDownloadForEpisode(episodeId);
                                }
                            }
                        mode.finish();
                        return true;
                    // Clears every row, asks the downloader to remove all downloads of the show,
                    // then backs out because the list is now empty; a null adapter returns false
                    // without closing the action mode.
                    case R.id.delete_all:
                        if (showId != -1) {
                            if (adapter == null) {
                                return false;
                            }
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            WakaDownloader.getInstance().removeDownloadsForShow(showId);
                            goBackIfEmpty();
                        }
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.listview_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's own selection when the action bar closes, so the next
                // selection starts empty.
                adapter.clearSelection();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The adapter keeps its own selection set, which is what the delete action reads,
                // so each toggle here keeps it in step with the list's checked state.
                mode.setTitle(listView.getCheckedItemCount() + " Selected");
                adapter.toggleItem(position);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu needed no update.
                return false;
            }
        });
        listView.setAdapter(adapter);
        // With a show id, loads its rows and shows a footer button that opens that show's detail
        // screen with the "idShowItem" extra and a slide-in transition.
        if (showId != -1) {
            loadDownloads();
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                    intent.putExtra("idShowItem", showId);
                    Activity activityItem = getActivity();
                    activityItem.startActivity(intent);
                    activityItem.overridePendingTransition(R.anim.left_in, R.anim.stay);
                }
            });
        } else {
            moreButton.setVisibility(View.GONE);
        }
        // Download updates may arrive off the main thread, so views are only touched from a
        // runnable posted with runOnUiThread.
        downloadCallback = new DownloadsListener() {

            @Override
            public void onResult(final WakaDownloadData[] downloadList, @Nullable final Throwable error) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure whose message reports no space left on the device shows a
                            // short toast; every record in the batch still gets its row refreshed
                            // afterwards.
                            if (error != null && error.getMessage() != null && error.getMessage().contains("ENOSPC (No space left on device)")) {
                                ToastManager.getInstance().show(getContext(), getContext().getResources().getString(R.string.not_enough_space), Toast.LENGTH_SHORT);
                            }
                            for (WakaDownloadData downloadData : downloadList) {
                                updateItem(downloadData);
                            }
                        }
                    });
                }
            }
        };
        // Registration happens here, so finishing is set to false to mark the listener as live.
        WakaDownloader.getInstance().addListener(downloadCallback);
        finishing = false;
        return root;
    }

    @Override
    public void onPause()
    {
        // onStop removes the listener too; the flag makes sure whichever runs first removes it and
        // the other does nothing.
        if (!finishing) {
            WakaDownloader.getInstance().removeListener(downloadCallback);
            finishing = true;
        }

        super.onPause();
    }

    /**
     * Logs the screen, sets its title and marks the downloads screen visible; the cast requires
     * the host to be MainActivity.
     */
    @Override
    public void onResume()
    {
        AnalyticsTracker.logNavigation(this.getClass().getName());
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.menu_downloads);
            ((MainActivity)getActivity()).setDownloadsScreenVisible(true);

            // Re-registers only if a pause or stop removed the listener; on the first resume after
            // onCreateView the flag is false, so the listener is not added twice.
            if (finishing) {
                WakaDownloader.getInstance().addListener(downloadCallback);
                finishing = false;
            }
        }
    }


    @Override
    public void onStop() {
        // Everything here is skipped while the activity is finishing, including the listener
        // removal when onPause has not already done it.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!finishing) {
                WakaDownloader.getInstance().removeListener(downloadCallback);
                finishing = true;
            }
            ((MainActivity)getActivity()).setDownloadsScreenVisible(false);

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

    /**
     * Synchronized and guarded by paused, so at most one back press is sent per fragment instance;
     * nothing shown here resets the flag.
     */
    public synchronized void goBack() {
        if (paused) {
            return;
        }
        paused = true;
        getActivity().onBackPressed();
    }

    /**
     * Reloads at once for the new show; before onCreateView the adapter is null and nothing loads,
     * and onCreateView later replaces showId with the argument value.
     */
    public void setShowId(int showId) {
        this.showId = showId;
        loadDownloads();
    }

    public void updateItem(WakaDownloadData itemData) {
        // Passing no views forces bindItemView to find the visible row for this download itself.
        bindItemView(itemData, null, null);
    }

    public void bindItemView(WakaDownloadData itemData, ProgressBar progressBar, ImageView dtrIcon) {
        ProgressBar progressBarItem = progressBar;
        ImageView dtrIconImage = dtrIcon;
        // Without the row views, look up the visible row of this download and refresh it
        if (progressBar == null || dtrIcon == null) {
            ArrayList<ListItem> items = adapter.getItems();
            DownloadsEpisode episode = null;
            int index = 0;
            // The loop counts every item, headers included, until the matching episode is found,
            // so index is that episode's adapter position: in [S1 header, A, B], B gets index 2.
            // With no match, episode stays null and nothing is painted.
            if (listView != null && items != null && listView.getChildCount() > 0 && !items.isEmpty()) {
                for (ListItem item : items) {
                    if (item.getItemType() == 0) {
                        DownloadsEpisode localEpisode = (DownloadsEpisode) item;
                        if (localEpisode.getId() == itemData.episodeId) {
                            episode = localEpisode;
                            break;
                        }
                    }
                    index++;
                }

                // Only rows currently on screen have a view; off-screen rows are painted when the
                // adapter binds them again.
                if (episode != null && index >= listView.getFirstVisiblePosition() && index <= listView.getLastVisiblePosition()) {
                    View itemView = listView.findViewWithTag("download-item-" + index);
                    progressBarItem = itemView.findViewById(R.id.pb_dtr);
                    dtrIconImage = itemView.findViewById(R.id.iv_dtr);
                    // The percentage is rounded to a whole progress value; zero or negative values
                    // show 0.
                    if (itemData.downloadPercentage > 0) {
                        progressBarItem.setProgress(Math.round(itemData.downloadPercentage));
                    } else {
                        progressBarItem.setProgress(0);
                    }

                    TextView duration = itemView.findViewById(R.id.tv_duration_length);
                    // Picks the largest unit that exceeds 1: 1610612736 bytes is 1.5 GB and shows
                    // " | 1.5" with the GB symbol, while 734003200 bytes is under 1 GB and shows "
                    // | 700" with the MB symbol. Zero bytes leaves the size text empty.
                    double sizeGB = (double) itemData.downloadedBytes / (1024 * 1024 * 1024);
                    DecimalFormat df1 = new DecimalFormat("##.#");

                    String sizeText = " | " + df1.format(sizeGB) + getContext().getString(R.string.gb_length_symb);
                    if (sizeGB <= 1) {
                        double sizeMB = (double) itemData.downloadedBytes / (1024 * 1024);
                        sizeText = " | " + df1.format(sizeMB) + getContext().getString(R.string.mb_length_symb);
                        if (sizeMB <= 1) {
                            double sizeKB = (double) itemData.downloadedBytes / (1024);
                            sizeText = " | " + df1.format(sizeKB) + getContext().getString(R.string.kb_length_symb);
                            if (sizeKB <= 0) {
                                sizeText = "";
                            }
                        }
                    }
                    String text;
                    // The duration is taken as seconds and shown as whole minutes padded to two
                    // digits: 1425 becomes "23 min" and 90 becomes "01 min".
                    if (itemData.episodeDuration != 0) {
                        int episodeDuration = itemData.episodeDuration;
                        text = String.format("%02d min",
                                TimeUnit.SECONDS.toMinutes(episodeDuration));
                    }else {
                        text = "0 min";
                    }
                    duration.setText(text + sizeText);

                }
            }
        }
        // Icons are only updated when both views are known, either supplied by the adapter or
        // found above.
        if (progressBarItem != null && dtrIconImage != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Any state other than 18 shows the status icon; state 18 hides both views and
                // rebuilds the whole list.
                if (itemData != null && itemData.downloadState != 18) {
                    progressBarItem.setVisibility(View.GONE);
                    dtrIconImage.setVisibility(View.VISIBLE);
                    Drawable downloadIcon = null;
                    // A license expiration status of 2 shows the orange error icon whatever the
                    // download state is.
                    if (itemData.getLicenseExpirationStatus() == 2) {
                        downloadIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_orange);
                    } else {
                        if (itemData.downloadState == Download.STATE_COMPLETED) {
                            downloadIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_check);
                        } else if (itemData.downloadState == Download.STATE_FAILED) {
                            downloadIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_error);
                        } else if (itemData.downloadState == Download.STATE_DOWNLOADING) {
                            // While downloading, the progress bar shows with the stop icon and the
                            // method returns early, so the final setImageDrawable does not replace
                            // that icon.
                            progressBarItem.setVisibility(View.VISIBLE);
                            dtrIconImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop));
                            if (itemData.downloadPercentage > 0) {
                                progressBarItem.setProgress(Math.round(itemData.downloadPercentage));
                            } else {
                                progressBarItem.setProgress(0);
                            }
                            return;
                        } else if (itemData.downloadState == Download.STATE_QUEUED && WakaDownloader.getInstance().isPaused()) {
                            downloadIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause);
                        } else {
                            downloadIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop);
                        }
                    }
                    dtrIconImage.setImageDrawable(downloadIcon);
                } else {
                    dtrIconImage.setVisibility(View.GONE);
                    progressBarItem.setVisibility(View.GONE);
                    // Rebuilds all rows from the downloader, which may in turn back out of the
                    // screen if nothing is left.
                    loadDownloads();
                }
            }
        }
    }
}
