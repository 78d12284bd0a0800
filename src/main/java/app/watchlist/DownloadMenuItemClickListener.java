/*
 * Handles the download popup built by showDownloadMenu for one row, turning the chosen item into a
 * WakaDownloader or activity call and then repainting the row. downloadData is the snapshot read
 * when the menu opened and may be null. Licence renewal and fresh downloads report back through
 * RenewLicenceCallback, RenewErrorCallback and RetryErrorCallback, which reach the row's views
 * through this object's fields. Each branch is skipped when the hosting activity is null or
 * finishing.
 */
package app.watchlist;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

class DownloadMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final WatchlistAdapter adapter;
    final WakaDownloadData downloadData;
    final ProgressBar dtrProgress;
    final LottieAnimationView downloadAnim;
    final ImageView dtrIcon;
    final SmallEpisodeViewModel model;
    final int position;

    DownloadMenuItemClickListener(WatchlistAdapter adapter, WakaDownloadData downloadData, ProgressBar dtrProgress, LottieAnimationView downloadAnim, ImageView dtrIcon, SmallEpisodeViewModel model, int position) {
        this.adapter = adapter;
        this.downloadData = downloadData;
        this.dtrProgress = dtrProgress;
        this.downloadAnim = downloadAnim;
        this.dtrIcon = dtrIcon;
        this.model = model;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.dtr_action_play) {
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
                // Plays from the snapshot's stored position and ownership, passing no tags and
                // false for the last two flags. It then rebinds from the downloader's current
                // record rather than the snapshot.
                if (downloadData != null) {
                    ((WelleliaActivity) adapter.context).playEpisode((Activity) adapter.context, downloadData.episodeId, downloadData.episodePlaytime, downloadData.episodeDuration, null, downloadData.userHasBought, false, false);
                    WakaDownloadData currentData = WakaDownloader.getInstance().getDownloadData(downloadData.episodeId);
                    if (currentData != null) {
                        adapter.downloadListener.bindDownloadState(currentData, dtrProgress, downloadAnim, dtrIcon);
                    }
                }
            }
        } else if (item.getItemId() == R.id.dtr_action_delete_download) {
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
                // Delete and cancel both remove the download by the model's episode id, not the
                // snapshot's.
                WakaDownloader.getInstance().removeDownloadForEpisode(model.getEpisodeId());
            }
        } else if (item.getItemId() == R.id.dtr_action_pause_all) {
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
                WakaDownloader.getInstance().pauseAll();
            }
        } else if(item.getItemId() == R.id.dtr_action_cancel_download) {
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
                WakaDownloader.getInstance().removeDownloadForEpisode(model.getEpisodeId());
            }
        } else if(item.getItemId() == R.id.dtr_action_resume_all) {
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
                // Resuming restarts the download service, handed to DialogHelper.runWhenOnline,
                // which decides when it runs.
                DialogHelper.runWhenOnline(adapter.context, () -> resumeDownloads());
            }
        } else if(item.getItemId() == R.id.dtr_action_renew_licence) {
            // Renewal needs the snapshot's episode id. An OK status rebinds the row through
            // RenewLicenceCallback, while errors go to RenewErrorCallback, which marks the row
            // failed when its status is false.
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing() && downloadData != null) {
                ((WelleliaActivity) adapter.context).renewLicense(downloadData.episodeId, new RenewLicenceCallback(this), new RenewErrorCallback(this));
            }
        } else if(item.getItemId() == R.id.dtr_action_try_again) {
            if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
                // With a snapshot, the stored stream is retried. Without one there was no record
                // when the menu opened, so the icon switches to ic_stop and a fresh download
                // starts, and RetryErrorCallback stops the animation and shows ic_error on
                // failure.
                if (downloadData != null) {
                    WakaDownloader.getInstance().retryDownloadStream(downloadData);
                } else {
                    dtrIcon.setImageDrawable(ContextCompat.getDrawable(adapter.context, R.drawable.ic_stop));
                    ((WelleliaActivity) adapter.context).ensureLoggedInAndDownload(model.getEpisodeId(), model.isAlreadyBought(), new RetryErrorCallback(this));
                }
            }
        }

        // After any action, rebinds the row from the downloader's current record so its icon and
        // progress match. A null record, as after a removal, leaves the row as it is. This local
        // shadows the downloadData field.
        if ((Activity) adapter.context != null && !((Activity) adapter.context).isFinishing()) {
            WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(model.getEpisodeId());
            if (downloadData != null) {
                adapter.downloadListener.bindDownloadState(downloadData, dtrProgress, downloadAnim, dtrIcon);
            }
        }
        return true;
    }

    private static void resumeDownloads() {
        WakaDownloader.getInstance().startService();
    }
}
