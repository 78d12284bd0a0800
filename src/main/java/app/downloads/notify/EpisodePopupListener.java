/*
 * Carries out the action chosen in an episode row's popup menu. It holds the adapter, the download
 * record read when the menu was built (which can be null), the row's progress bar and icon, and
 * the row item. Each action first checks that the adapter's activity is not finishing, then hands
 * the work to the downloader singleton or the activity; delete and cancel also remove the row
 * through the adapter. After every click the row's download views are repainted from a freshly
 * read record. The licence callback classes reach the adapter and views through this object's
 * fields.
 */
package app.downloads.notify;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.wellelia.wakanimapp.common.models.DownloadsEpisode;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.dialogs.DialogHelper;
import wakanimapp.wakanimapp.R;

class EpisodePopupListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * The fields are package-visible because the licence callback and task classes read them.
     */
    final EpisodeAdapter adapter;
    final WakaDownloadData data;
    final ProgressBar progressBar;
    final ImageView dtrIcon;
    final DownloadsEpisode episode;
    final ListItem listItem;

    EpisodePopupListener(EpisodeAdapter episodeAdapter, WakaDownloadData data, ProgressBar bar, ImageView icon, DownloadsEpisode item, ListItem listItem){
        adapter = episodeAdapter;
        this.data = data;
        progressBar = bar;
        dtrIcon = icon;
        episode = item;
        this.listItem = listItem;
    }

@Override
public boolean onMenuItemClick(MenuItem item) {
        // Dispatches on the menu item id; an id not handled here still leads to the repaint below
        // and is reported as handled.
        if (item.getItemId() == R.id.dtr_action_play) {
            // Every branch casts the adapter's context to Activity, so the adapter must have been
            // built with an activity.
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing()) {
                // Plays using the id, playtime and duration stored in the captured record, then
                // repaints from a fresh read of the record.
                if (data != null) {
                    ((WelleliaActivity) (Activity) adapter.getContext()).playEpisode((Activity) adapter.getContext(), data.episodeId, data.episodePlaytime,
                            data.episodeDuration, null, data.userHasBought, false, false);
                    // Update the download data.
                    WakaDownloadData newData = WakaDownloader.getInstance().getDownloadData(data.episodeId);
                    if(newData != null) {
                        adapter.updateListener.updateItemViews(newData, progressBar, dtrIcon);
                    }
                }
            }
        } else if (item.getItemId() == R.id.dtr_action_delete_download) {
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing()) {
                // Delete and cancel take the same two steps: drop the stored download for the
                // episode, then remove its row, and any season header left empty, from the list.
                WakaDownloader.getInstance().removeDownloadForEpisode(episode.getId());
                adapter.removeItem(listItem);
            }
        } else if (item.getItemId() == R.id.dtr_action_pause_all) {
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing()) {
                // Pauses every download, not only this episode's.
                WakaDownloader.getInstance().pauseAll();
            }
        } else if (item.getItemId() == R.id.dtr_action_cancel_download) {
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing()) {
                WakaDownloader.getInstance().removeDownloadForEpisode(episode.getId());
                adapter.removeItem(listItem);
            }
        } else if (item.getItemId() == R.id.dtr_action_resume_all) {
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing()) {
                // Resuming goes through DialogHelper.runWhenOnline, with resumeAllDownloads as the
                // action to run.
                DialogHelper.runWhenOnline(adapter.getContext(), () -> resumeAllDownloads());
            }
        } else if (item.getItemId() == R.id.dtr_action_renew_licence) {
            // Renewal reports back through two objects: RenewLicenceCallback repaints the row on
            // an OK status, and LicenceRenewalHandler shows the error icon when retrieval fails.
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing() &&
                        data != null) {
                ((WelleliaActivity) (Activity) adapter.getContext()).renewLicense(
                        data.episodeId,
                        new RenewLicenceCallback(this),
                        new LicenceRenewalHandler(this));
            }
        } else if (item.getItemId() == R.id.dtr_action_try_again) {
            if ((Activity) adapter.getContext() != null &&
                    !((Activity) adapter.getContext()).isFinishing() &&
                    data != null) {
                // Retrying needs the captured record; when data is null this branch does nothing.
                WakaDownloader.getInstance().retryDownloadStream(data);
            }
        }
        // Now update the download visualbar.
        if ((Activity) adapter.getContext() != null &&
                !((Activity) adapter.getContext()).isFinishing()) {
            // When no record is found for the episode, for example after delete or cancel, the
            // repaint is skipped.
            WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(episode.getId());
            if (downloadData != null){
                adapter.updateListener.updateItemViews(downloadData, progressBar, dtrIcon);
            }
        }

    // Always reports the click as handled.
    return true;
    }

    /**
     * Static because it needs no row state; resuming is done by starting the downloader's service.
     */
    private static void resumeAllDownloads() {
        WakaDownloader.getInstance().startService();
    }
}
