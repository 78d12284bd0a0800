/*
 * Abstract callback pair for download changes: one method receives updated data, the other a named
 * event string together with its data.
 */
package app.downloads.notify;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

public abstract class DownloadEventListener {
    public abstract void onDownloadUpdated(WakaDownloadData data);
    public abstract void onDownloadEvent(String event, WakaDownloadData data);
}
