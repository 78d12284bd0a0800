/*
 * Handles the reply to the diagnostics post made by DialogHelper.checkServerAccess and shows the
 * matching dialog on the calling activity. Success records the content URL on the application and
 * marks it in the foreground, so later checkServerAccess calls show the live support dialog
 * directly. A bad request shows nothing, while a geo-restriction dialog or a request-failed dialog
 * with retry closes the activity when dismissed by its button. The package-private fields are read
 * by RetryOnClick to repeat the same check.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

class WebResponseHandler implements ResultCallback {
    final Activity activity;
    final WelleliaAndroidApplication application;
    final WelleliaWebClient client;

    WebResponseHandler(Activity activity, WelleliaAndroidApplication application, WelleliaWebClient client) {
        this.activity = activity;
        this.application = application;
        this.client = client;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode responseCode, String msg, String contentUrl) {
        // A reply that arrives after the activity is gone or finishing is ignored, since a dialog
        // cannot be shown on it.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder dialog;
            if (responseCode == WelleliaWebClient.ResultCode.OK) {
                application.setInForeground(true);
                application.setPendingUrl(contentUrl.toString());
                dialog = DialogHelper.createLiveSupportDialog(
                        activity, contentUrl,  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                return;
            } else if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                dialog = DialogHelper.createGeoRestrictedDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
            } else {
                // Retry re-runs checkServerAccess through RetryOnClick; close finishes the
                // activity.
                dialog = DialogHelper.createRequestFailedDialog(activity,
                        new RetryOnClick(this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });
            }
            dialog.show();
        }
    }
}
