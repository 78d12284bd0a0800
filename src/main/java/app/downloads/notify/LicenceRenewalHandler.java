/*
 * Receives the licence renewal result and, while the activity is not finishing, posts a
 * LicenceErrorTask to the UI thread carrying the success flag; the message and data arguments are
 * not used.
 */
package app.downloads.notify;

import android.app.Activity;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

class LicenceRenewalHandler implements RenewalCallback {

    final EpisodePopupListener popupListener;

    LicenceRenewalHandler(EpisodePopupListener popupListener) {
        this.popupListener =popupListener;
    }

    @Override
    public void onResult(boolean succeeded, String message, WakaDownloadData data) {
        if ((Activity) popupListener.adapter.getContext() != null &&
                !((Activity) popupListener.adapter.getContext()).isFinishing())
            ((Activity) popupListener.adapter.getContext()).runOnUiThread(new LicenceErrorTask(this, succeeded));
    }
}
