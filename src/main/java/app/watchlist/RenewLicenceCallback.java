/*
 * Success path of a licence renewal started from the download menu. On an OK result while the
 * hosting activity is alive, it reads the episode's current download record and posts it to a
 * RenewLicenceRunnable, which rebinds the row on the UI thread. Other result codes are ignored
 * here.
 */
package app.watchlist;

import android.app.Activity;

import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

class RenewLicenceCallback implements StatusCallback {

    final DownloadMenuItemClickListener menuListener;

    RenewLicenceCallback(DownloadMenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onStatus(WelleliaWebClient.ResultCode resultCode) {
        if (resultCode == WelleliaWebClient.ResultCode.OK && (Activity) menuListener.adapter.context != null && !((Activity) menuListener.adapter.context).isFinishing()) {
            WakaDownloadData downloadData = WakaDownloader.getInstance().getDownloadData(menuListener.model.getEpisodeId());
            ((Activity) menuListener.adapter.context).runOnUiThread(new RenewLicenceRunnable(this, downloadData));
        }
    }
}
