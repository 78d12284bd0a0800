/*
 * Bundles one download's app-level data, its ExoPlayer Download record and its DownloadRequest
 * into a single mutable holder; the constructor stores all three as given and checks none of them.
 */
package app.downloads.notify;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

public class DownloadEntry {

    public WakaDownloadData data;
    public Download download;
    public DownloadRequest request;


    public DownloadEntry(WakaDownloadData data, Download download, DownloadRequest request){
        this.data = data;
        this.download = download;
        this.request = request;
    }
}
