/*
 * Handles the result of a delete request, and ignores it once the activity is gone or finishing.
 * OK removes the notification from the items and refreshes the list, and a bad request is dropped
 * silently. A geo restriction shows a dialog whose button finishes the activity. Any other code
 * shows a retry dialog that either resends the same request or just closes.
 */
package app.notifications;

import android.content.DialogInterface;

import com.wellelia.wakanimapp.common.models.Notifications;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

class RemoveResponseCallback implements ResultCallback
{
    /**
     * These fields are kept so the dialog listeners can resend the request or finish the activity.
     */
    final NotificationsAdapter adapter;
    final String idn;
    final Notifications notification;

    RemoveResponseCallback(final NotificationsAdapter adapter, final String idn, final Notifications notification) {
        this.adapter = adapter;
        this.idn = idn;
        this.notification = notification;
    }


    @Override
    public void onResult(WelleliaWebClient.ResultCode code, String type, String Id)
    {
        if (adapter.activity != null && !adapter.activity.isFinishing()) {
            if (code == WelleliaWebClient.ResultCode.OK) {
                if (adapter.getItems() != null) {
                    // indexOf finds the item by equals. If it is no longer in the list, nothing
                    // changes.
                    if (adapter.items.indexOf(notification) != -1) {
                        adapter.getItems().remove(adapter.items.indexOf(notification));
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    DialogHelper.createGeoRestrictedDialog(adapter.activity, new FinishOnClickListener(this)).show();
                } else {
                    DialogHelper.createRetryDialog(adapter.activity,
                            new RetryOnClickListener(this),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }
    }
}
