/*
 * Callback base that receives a download list and, on failure, a nullable error.
 */
package app.downloads.notify;

import androidx.annotation.Nullable;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

public abstract class DownloadsListener {

    public abstract void onResult(WakaDownloadData[] downloads, @Nullable Throwable error);

}
