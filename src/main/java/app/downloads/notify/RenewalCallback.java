/*
 * Reports whether a licence was retrieved, together with a message and the download record.
 */
package app.downloads.notify;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

public interface RenewalCallback {
    void onResult(boolean licenceRetrieved, String message, WakaDownloadData data);
}
