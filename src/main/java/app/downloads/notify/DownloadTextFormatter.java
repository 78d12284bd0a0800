/*
 * Builds display strings for a show in the downloads list from the downloader singleton's
 * per-episode records: a readable total of downloaded bytes and a one-word status label. Both
 * methods are static and keep no state of their own. Each call reads the shared downloader state
 * again, so the text reflects the records at that moment.
 */
package app.downloads.notify;

import android.content.Context;

import com.google.android.exoplayer2.offline.Download;
import com.wellelia.wakanimapp.common.models.DownloadsShow;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import wakanimapp.wakanimapp.R;

public class DownloadTextFormatter {

    /**
     * Sums downloadedBytes over every episode id of the show, skipping ids that have no record,
     * then picks a unit by falling from GB to MB to KB.
     */
    public static String formatDownloadedSize(Context context, DownloadsShow downloadShow) {
        String size = "";
        long downloadedSize = 0;
        for (Integer episodeId : downloadShow.getDownloadsEpisodesIdList()) {
            WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(episodeId);
            if (data != null) {
                downloadedSize += data.downloadedBytes;
            }
        }
        // Unit fallback example: 3221225472 bytes is 3.0 GB and stays "3" with the GB symbol;
        // 536870912 bytes gives sizeGb 0.5, so it becomes "512" with MB; 600 bytes ends as "0.6"
        // with KB.
        double sizeGb = (double) downloadedSize / (1024 * 1024 * 1024);

        NumberFormat formatter = new DecimalFormat("##.#");

        size = formatter.format(sizeGb) + context.getString(R.string.gb_length_symb);

        if (sizeGb <= 1) { // <= 1 Go
            double sizeMb = (double) downloadedSize / (1024 * 1024);

            size = formatter.format(sizeMb) + context.getString(R.string.mb_length_symb);

            if (sizeMb <= 1) { // <= 1Mo
                double sizeKb = (double) downloadedSize / (1024);
                size = formatter.format(sizeKb) + context.getString(R.string.kb_length_symb);
                // Zero bytes, including a show whose ids have no records, yields an empty string,
                // which callers use to leave out the separator.
                if (sizeKb <= 0) {
                    size = "";
                }
            }
        }

        return size;
    }

    /**
     * Scans every download of the show and remembers the last one seen in each of the queued,
     * downloading and failed states.
     */
    public static String getShowStatusText(Context context, int showId) {

        WakaDownloadData[] downloads =
                WakaDownloader.getInstance().getDownloadsForShow(showId);


        WakaDownloadData queuedForShow = null;
        WakaDownloadData downloadingForShow = null;
        WakaDownloadData failedForShow = null;

        // download states: 0 = queued, 2 = downloading, 4 = failed
        for (WakaDownloadData download : downloads) {
            // A queued entry is recorded only while no downloading entry has been seen yet; a
            // queued entry that comes after a downloading one is ignored.
            if (downloadingForShow == null && download.downloadState == Download.STATE_QUEUED) {
                queuedForShow = download;
            } else if (download.downloadState == Download.STATE_DOWNLOADING) {
                downloadingForShow = download;
            } else if (download.downloadState == Download.STATE_FAILED) {
                failedForShow = download;
            }
        }

        // Later assignments win, so failed beats downloading, which beats queued; with none of
        // these states the result is an empty string.
        String statusText = queuedForShow != null ? context.getResources().getString(R.string.queued)
                : "";
        statusText = downloadingForShow != null ? context.getResources().getString(R.string.downloading)
                : statusText;
        statusText = failedForShow != null ? context.getResources().getString(R.string.failed)
                : statusText;
        return statusText;
    }


}
