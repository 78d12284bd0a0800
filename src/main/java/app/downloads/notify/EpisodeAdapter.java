/*
 * Adapts a mixed list of episode rows and season header rows for a ListView, telling them apart by
 * getItemType (0 for episodes, 1 for seasons). Each episode row shows its title, duration and
 * size, thumbnail and watch progress. It then hands its download progress bar and icon to the
 * DownloadViewUpdater, which paints the download state. Tapping the icon opens a popup menu whose
 * actions EpisodePopupListener carries out; delete and cancel call back into removeItem, which
 * edits the shared list and notifies the ListChangeListener. Selection is tracked by position in a
 * SparseBooleanArray, kept apart from the list itself.
 */
package app.downloads.notify;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.DownloadsEpisode;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.ImageDownloader;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import wakanimapp.wakanimapp.R;

public class EpisodeAdapter extends ArrayAdapter<ListItem> {

    /**
     * Selected positions; only true values are stored, so a missing key means unselected.
     */
    private SparseBooleanArray selectedItems;

    /**
     * The same list instance passed to the ArrayAdapter constructor, so removals here change what
     * the adapter shows.
     */
    private ArrayList<ListItem> items;

    private ListChangeListener changeListener;
    /**
     * Package-visible so EpisodePopupListener and the licence tasks can repaint a row's download
     * views through it.
     */
    DownloadViewUpdater updateListener;
    /**
     * Asked to prepare before each popup menu is built.
     */
    private DownloadListItem menuPreparer;

    public EpisodeAdapter(Context context, ArrayList<ListItem> items,
                          DownloadViewUpdater updateListener, ListChangeListener changeListener, DownloadListItem menuPreparer) {
        super(context, R.layout.item_downloads_episode, items);
        this.items = items;
        this.updateListener = updateListener;
        this.changeListener = changeListener;
        this.menuPreparer = menuPreparer;
        this.selectedItems = new SparseBooleanArray();
    }

    /**
     * Returns the live list rather than a copy, so any change a caller makes affects the adapter.
     */
    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Returns the live selection map; clearSelection swaps in a new instance, so a reference held
     * from before then no longer tracks selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Makes visible the actions that fit the episode's current download record; the menu
     * resource's own defaults decide every other item.
     */
    public void showPopupMenu(View anchorView, ListItem item, DownloadsEpisode downloadsEpisode, ProgressBar progressBar, ImageView dtrIcon) {
        menuPreparer.prepareMenu();
        PopupMenu popup = new PopupMenu(getContext(), anchorView);

        // Inflate the menu; the visible items depend on the download state
        popup.getMenuInflater().inflate(R.menu.dtr_actions, popup.getMenu());

        WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(downloadsEpisode.getId());

        if (data != null) {
            // An expired licence (status 2) takes precedence over the download state: renew and
            // delete are offered whatever the state is.
            if (data.getLicenseExpirationStatus() == 2) { // licence expired
                popup.getMenu().findItem(R.id.dtr_action_renew_licence).setVisible(true);
                popup.getMenu().findItem(R.id.dtr_action_delete_download).setVisible(true);
            } else {
                switch (data.downloadState) {
                    case Download.STATE_DOWNLOADING:
                        popup.getMenu().findItem(R.id.dtr_action_pause_all).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_cancel_download).setVisible(true);
                        break;
                    case Download.STATE_COMPLETED:
                        popup.getMenu().findItem(R.id.dtr_action_play).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_delete_download).setVisible(true);
                        break;
                    case Download.STATE_FAILED:
                        popup.getMenu().findItem(R.id.dtr_action_try_again).setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_cancel_download).setVisible(true);
                        break;
                    // For a queued download, the downloader's global paused flag decides whether
                    // resume-all or pause-all is offered.
                    case Download.STATE_QUEUED:
                        MenuItem action;
                        if (WakaDownloader.getInstance().isPaused())
                            action = popup.getMenu().findItem(R.id.dtr_action_resume_all);
                        else
                            action = popup.getMenu().findItem(R.id.dtr_action_pause_all);

                        action.setVisible(true);
                        popup.getMenu().findItem(R.id.dtr_action_cancel_download).setVisible(true);
                        break;
                    // Any other state returns before the popup is shown, so the tap does nothing
                    // visible.
                    default:
                        return;
                }
            }
        } else {
            // With no download record, try-again is the one action made visible here, and the
            // listener receives null data.
            popup.getMenu().findItem(R.id.dtr_action_try_again).setVisible(true);
        }

        // The listener keeps data as it was read now; the record is not read again when an item is
        // clicked.
        popup.setOnMenuItemClickListener(new EpisodePopupListener(this, data, progressBar, dtrIcon, downloadsEpisode, item));
        popup.show();
    }

    /**
     * Finds the episode with the same id as listItem, removes it, then drops the season header
     * above it if that header has no episodes left. Example: for [S1, E1, S2, E2], removing E1
     * (idx 1) leaves [S1, S2, E2]; items[0] and items[1] are both headers, so S1 goes and the list
     * becomes [S2, E2].
     */
    public void removeItem(ListItem listItem) {
        int idx = 0;
        // Season rows are skipped by type but still counted, so idx stays a list position; with no
        // match, idx ends equal to items.size().
        for (ListItem item : items) {
            if (item.getItemType() == 0 &&
                    listItem.getItemType() == 0) {
                if (((DownloadsEpisode) item).getId() == ((DownloadsEpisode) listItem).getId()) {
                    break;
                }
            }
            idx++;
        }

        if (idx == -1) {
            return;
        }
        // With no match idx equals size, and this guard skips the removal.
        if (idx < items.size()) {
            items.remove(idx);
        }
        // After the removal, items[idx-1] is the row above the removed episode and items[idx], if
        // present, is the row that followed it. A header followed by another header, or by the end
        // of the list, has no episodes left.
        if (items.get(idx - 1).getItemType() == 1 &&
                ((idx >= items.size()) || items.get(idx).getItemType() == 1)) {
            // Remove orphaned season header.
            if (idx - 1 < items.size())
                items.remove(items.get(idx - 1));
        }

        // The adapter repaints before the listener is told, so the listener sees the list already
        // changed.
        notifyDataSetChanged();

        // Notify the listener that the list changed.
        changeListener.onDataChanged();
    }

    /**
     * Replaces the map instead of clearing it, so references returned earlier by getSelectedItems
     * still hold the old selection.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Stores only true entries, so the default of false returned by get matches an unselected row.
     */
    public void setItemSelected(int position, boolean selected) {
        if (selected) {
            selectedItems.put(position, selected);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items == null || items.isEmpty() ? 0 : items.size();
    }

    /**
     * Caches the season header's title view on the row's tag.
     */
    private class SeasonViewHolder {
        public TextView titleView;
    }

    /**
     * Caches an episode row's child views on the row's tag so they are looked up only once per
     * view.
     */
    private class EpisodeViewHolder {
        public TextView titleView;
        public TextView durationView;
        public ImageView thumbnailView;
        public ProgressBar downloadProgress;
        public ProgressBar watchProgress;
        public ImageView dtrIconView;
        public LinearLayout noProgressLayout;
    }

    /**
     * Implemented by the hosting screen to paint a row's download progress bar and status icon
     * from a download record; getView passes the record as read, and that record can be null.
     */
    public interface DownloadViewUpdater {
        void updateItemViews(WakaDownloadData data, ProgressBar progressBar, ImageView dtrIcon);
    }

    /**
     * Called after removeItem has changed the list.
     */
    public interface ListChangeListener {
        void onDataChanged();
    }

    /**
     * Called at the start of showPopupMenu, before the menu is inflated.
     */
    public interface DownloadListItem{
        void prepareMenu();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        ListItem listItem = getItem(position);

        if (listItem.getItemType() == 0) {

            final DownloadsEpisode episode = (DownloadsEpisode) listItem;

            rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_downloads_episode, parent, false);

            EpisodeViewHolder holder = (EpisodeViewHolder) rowView.getTag();
            if (holder == null) {
                holder = new EpisodeViewHolder();

                FrameLayout layout = rowView.findViewById(R.id.layout_downloads_episode);

                holder.titleView = rowView.findViewById(R.id.tv_title);
                holder.durationView = rowView.findViewById(R.id.tv_duration_length);
                holder.thumbnailView = rowView.findViewById(R.id.iv_img);
                holder.dtrIconView = rowView.findViewById(R.id.iv_dtr);
                holder.downloadProgress = rowView.findViewById(R.id.pb_dtr);
                holder.watchProgress = rowView.findViewById(R.id.progressWatchingBar);
                holder.noProgressLayout = rowView.findViewById(R.id.layout_noProgressBar);
                rowView.setTag(holder);
            }

            final ProgressBar progressBar = holder.downloadProgress;
            final ImageView dtrIcon = holder.dtrIconView;

            // episode title
            String title = episode.getTitle();
            holder.titleView.setText(title);
            // The context must be a WelleliaActivity; the cast is how the row gets the shared
            // medium typeface.
            holder.titleView.setTypeface(((WelleliaActivity) getContext()).mediumTypeface);

            // episode file size
            String length = "";
            NumberFormat formatter = new DecimalFormat("##.#");

            // Uses the same unit fallback as formatDownloadedSize, but on the episode's full file
            // size and with a " | " prefix; for example, 734003200 bytes is about 0.68 GB, so the
            // row shows " | 700" with the MB symbol.
            double sizeGb = (double) episode.getFilesize() / (1024 * 1024 * 1024);
            length = " | " + formatter.format(sizeGb) + (getContext().getString(R.string.gb_length_symb));

            if (sizeGb <= 1) { // <= 1 Go
                double sizeMb = (double) episode.getFilesize() / (1024 * 1024);

                length = " | " + formatter.format(sizeMb) + (getContext().getString(R.string.mb_length_symb));

                if (sizeMb <= 1) { // <= 1Mo
                    double sizeKb = (double) episode.getFilesize() / (1024);
                    length = " | " + formatter.format(sizeKb) + (getContext().getString(R.string.kb_length_symb));
                    // A zero size drops both the separator and the size text.
                    if (sizeKb <= 0) {
                        length = "";
                    }
                }
            }

            // episode duration
            String durationText = "0 min";
            // Duration is in seconds and cut down to whole minutes: 1500 s shows "25 min" and 59 s
            // shows "00 min".
            if (episode.getDuration() != 0) {
                int duration = episode.getDuration();
                durationText = String.format("%02d min", TimeUnit.SECONDS.toMinutes(duration));
            }

            holder.durationView.setText(durationText + length);

            // episode image
            ImageDownloader imageDownloader = new ImageDownloader(getContext());
            // A new ImageDownloader loads the thumbnail for each row; when no bitmap comes back,
            // the portrait placeholder is shown instead.
            Bitmap imageBitmap = imageDownloader.loadBitmap(getContext(), episode.getImageFileName());
            if (imageBitmap != null) {
                holder.thumbnailView.setImageBitmap(imageBitmap);
            } else {
                holder.thumbnailView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_placeholder_portrait));
            }

            // Progress is reset here; the updater repaints it from the current record at the end
            // of this branch.
            holder.downloadProgress.setProgress(0);

            holder.dtrIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any multi-selection before the popup opens.
                    clearSelection();
                    if (progressBar != null && dtrIcon != null) {
                        showPopupMenu(v, listItem, episode, progressBar, dtrIcon);
                    }
                }
            });

            Integer playTime = episode.getPlayTime();

            // The bar is hidden when nothing has been played or the duration is unknown, which
            // also keeps the division below from dividing by zero.
            if (playTime == 0 || episode.getDuration() == 0) {
                holder.watchProgress.setVisibility(View.GONE);
                holder.noProgressLayout.setVisibility(View.VISIBLE);
            } else {
                // Integer percentage of the duration watched: 600 s played of 1500 s gives
                // 600*100/1500 = 40.
                int watchedProgress = (playTime * 100 / episode.getDuration());
                holder.watchProgress.setProgress(watchedProgress);
                holder.watchProgress.setVisibility(View.VISIBLE);
                holder.noProgressLayout.setVisibility(View.GONE);
            }

            // The record is read fresh on each bind and passed to the updater even when it is
            // null.
            WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(episode.getId());
            updateListener.updateItemViews(data, holder.downloadProgress, holder.dtrIconView);

        } else {

            SeasonItem seasonItem = (SeasonItem) listItem;

            // Season headers use their own layout and are disabled so that taps on them do
            // nothing.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_downloads_episode_season, parent, false);
            // Season headers are not clickable.
            rowView.setEnabled(false);
            rowView.setOnClickListener(null);
            rowView.setOnLongClickListener(null);

            SeasonViewHolder holder = (SeasonViewHolder) rowView.getTag();
            if (holder == null) {
                holder = new SeasonViewHolder();

                holder.titleView = rowView.findViewById(R.id.tv_section);
                rowView.setTag(holder);
            }

            String sectionTitle = seasonItem.getTitle();
            holder.titleView.setText(sectionTitle);
            holder.titleView.setTypeface(((WelleliaActivity) getContext()).mediumTypeface);
        }

        // Tags the row with a string such as "download-item-3", replacing the holder stored as the
        // tag above.
        rowView.setTag("download-item-" + position);
        return rowView;
    }

    /**
     * Flips the selection at position; an absent key reads as false, so the first toggle selects
     * the row.
     */
    public void toggleItem(int position) {
        boolean selected = !selectedItems.get(position);
        setItemSelected(position, selected);
    }

}
