/*
 * Runs on the UI thread once a licence renewal result arrives. On failure it shows the row's
 * download icon as an error icon and hides its progress bar. On success it does nothing, so
 * repainting the row is left to the refresh path started by RenewLicenceCallback.
 */
package app.downloads.notify;

import android.view.View;

import androidx.core.content.ContextCompat;

import wakanimapp.wakanimapp.R;

class LicenceErrorTask implements Runnable {

    final LicenceRenewalHandler handler;
    final boolean success;

    LicenceErrorTask(LicenceRenewalHandler handler, boolean success) {
        this.handler = handler;
        this.success = success;
    }

    @Override
    public void run() {
        if(!success) {
            handler.popupListener.dtrIcon.setVisibility(View.VISIBLE);
            handler.popupListener.dtrIcon.setImageDrawable(
                    ContextCompat.getDrawable(handler.popupListener.adapter.getContext(), R.drawable.ic_error));
            handler.popupListener.progressBar.setVisibility(View.GONE);
        }
    }
}
