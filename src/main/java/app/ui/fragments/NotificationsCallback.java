/*
 * Applies one page of the notification feed to the fragment's views once the web client replies.
 * It first swaps the loader for the empty-state text and retry button. On success it parses the
 * JSON array, appends the items to the adapter (clearing it first for page 1), advances the
 * fragment's page counter and tells the load-more footer whether more pages may follow. On failure
 * it shows a geo-restriction dialog, a toast for refreshes, or a retry dialog that reloads the
 * same page. The pull-to-refresh header is closed in every case that passes the detach check.
 */
package app.ui.fragments;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.Notifications;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import toasts.ToastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import wakanimapp.wakanimapp.R;

class NotificationsCallback implements ResultCallback
{
    final NotificationsFragment fragment;
    /**
     * True for loads started by pull-to-refresh, the try-again button or load-more; a failure on
     * these shows a toast instead of the retry dialog.
     */
    final boolean reload;
    /**
     * The page that was requested. Page 1 replaces the list and later pages append. It is unboxed
     * for the comparison and the increment below.
     */
    final Integer page;

    NotificationsCallback(NotificationsFragment fragment, boolean reload, Integer page)
    {
        this.fragment = fragment;
        this.reload = reload;
        this.page = page;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode responseCode, String resultMessage, String responseContent) {
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;

        // The empty-state widgets become visible on every reply that gets past the detach check,
        // success included.
        fragment.loaderView.setVisibility(View.GONE);
        fragment.emptyText.setVisibility(View.VISIBLE);
        fragment.tryAgainButton.setVisibility(View.VISIBLE);

        if (responseCode == WelleliaWebClient.ResultCode.OK) {
            fragment.headerLayout.setVisibility(View.VISIBLE);

            try {

                // Page 1 comes from the first load, a pull-to-refresh or the reset after going
                // offline, and it starts the list from empty.
                if (page == 1)
                    fragment.adapter.getItems().clear();

                // The custom adapter controls how Date fields in the feed JSON are read.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                        .create();
                Notifications[] mNotifications = gson.fromJson(responseContent.toString(), Notifications[].class);

                // An empty array replaces the call-error text, which was set before the request,
                // with the no-notifications text.
                if (mNotifications.length <= 0 && fragment.emptyText != null)
                    fragment.emptyText.setText(fragment.getString(R.string.notifications_empty_text));

                // The fragment's notifications list holds only this page, so the size check below
                // counts only the items in this reply.
                fragment.notifications = new ArrayList<>(Arrays.asList(mNotifications));
                for (Notifications _notif : fragment.notifications) {
                    fragment.adapter.getItems().add(_notif);
                }
                fragment.headerView.setLastUpdateTimeRelateObject(fragment.getActivity());
                fragment.adapter.notifyDataSetChanged();
                // For example, a reply to page 2 sets page to 3, and the next load-more or
                // try-again then asks for page 3.
                fragment.page = page + 1;

                // A page with fewer than 10 items is treated as the last one; the second
                // loadMoreFinish argument reports whether more data remains.
                if (fragment.notifications.size() < 10)
                    fragment.loadMoreContainer.loadMoreFinish(false, false);
                else
                    fragment.loadMoreContainer.loadMoreFinish(false, true);
            } catch (Exception e) {
                if (!BoolConstants.DEBUG) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                fragment.adapter.notifyDataSetChanged();
                // After a parse failure the page counter is not advanced and more data is still
                // reported, so the next load-more asks for the same page again.
                fragment.loadMoreContainer.loadMoreFinish(false, true);
                ToastManager.getInstance().show(fragment.getContext(), fragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
            }
        } else {
            if (responseCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new DismissAndFinishListener2(this));

                builder.show();
            } else if (responseCode != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                AlertDialog.Builder builder;

                // Refresh-type failures get only a toast. A first or retried load gets a retry
                // dialog, and its other button closes the whole activity.
                if (reload) {
                    ToastManager.getInstance().show(fragment.getContext(), fragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                } else {
                    builder = DialogHelper.createRetryDialog(fragment.getActivity(), new RetryPageListener(this), new DismissAndFinishListener(this));

                    builder.show();
                }
            }
            fragment.ptrLayout.refreshComplete();
        }

        fragment.ptrLayout.refreshComplete();
    }
}
