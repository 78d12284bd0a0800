/*
 * Receives the result of WakaDownloader.renewDrmLicense, which handleDownloadLicense starts when
 * the new license key id matches the stored one. An update reports OK to the caller's
 * StatusCallback. An event shows a retry dialog: retry runs renewLicense again with the same
 * episode and callbacks, and cancel closes the dialog and finishes the activity. The
 * RenewalCallback is only handed on to that next renewLicense call.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import app.downloads.notify.DownloadEventListener;
import app.downloads.notify.RenewalCallback;
import app.dialogs.DialogHelper;

class RenewLicenseCallback extends DownloadEventListener {
    final WelleliaActivity activity;
    final StatusCallback statusCallback;
    final int episodeId;
    final RenewalCallback renewalCallback;

    RenewLicenseCallback(WelleliaActivity activity, StatusCallback statusCallback,
                         int episodeId, RenewalCallback renewalCallback) {
        this.activity = activity;
        this.statusCallback = statusCallback;
        this.episodeId = episodeId;
        this.renewalCallback = renewalCallback;
    }

    private void retryRenewal(int episodeId, StatusCallback statusCallback, RenewalCallback renewalCallback, DialogInterface dialog, int which) {
        // Starts a whole new renewal, with its own loading dialog and server request, before
        // closing this dialog.
        activity.renewLicense(episodeId, statusCallback, renewalCallback);
        dialog.dismiss();
    }

    /**
     * Closes the dialog first, then the activity; the null check covers a callback built without
     * an activity.
     */
    private void finishActivity(DialogInterface dialog, int which){
        dialog.dismiss();

        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDownloadEvent(String err, WakaDownloadData data) {
        DialogHelper.createRetryDialog(this.activity,
                (dialog, which) -> retryRenewal(episodeId, statusCallback, renewalCallback, dialog, which),
                (dialog, which) -> finishActivity(dialog, which)).show();
    }

    @Override
    public void onDownloadUpdated(WakaDownloadData data) {
        // Call back for the view
        statusCallback.onStatus(ResultCode.OK);
    }
}
