/*
 * Status callback for a licence renewal request. It acts only on an OK result: while the activity
 * is not finishing, it reads the episode's current download record and posts a LicenceRefreshTask
 * to repaint the row on the UI thread. Every other result code is ignored here.
 */
package app.downloads.notify;

import android.app.Activity;

import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

class RenewLicenceCallback implements StatusCallback {

    final EpisodePopupListener popupListener;

    RenewLicenceCallback(EpisodePopupListener popupListener) {
        this.popupListener = popupListener;
    }

    @Override
    public void onStatus(WelleliaWebClient.ResultCode result) {
        if (result == WelleliaWebClient.ResultCode.OK) {
            if ((Activity) popupListener.adapter.getContext() != null &&
                    !((Activity) popupListener.adapter.getContext()).isFinishing()) {

                // The record is read on the calling thread before posting, can be null, and is
                // handed to the task as it is.
                WakaDownloadData data = WakaDownloader.getInstance().getDownloadData(popupListener.episode.getId());
                ((Activity) popupListener.adapter.getContext()).runOnUiThread(new LicenceRefreshTask(this, data));
            }
        }
    }
}
