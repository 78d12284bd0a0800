/*
 * Handles the show lookup started by DiaryFragment.openShowDetail and opens ShowDetailActivity for
 * the result. On success it parses the show with the web client's Gson, uses a redirect id in
 * place of the show id when one is set, and starts the activity with a slide-in transition. A geo
 * restriction shows a dialog that finishes the host activity. Other failures, except bad requests,
 * offer a retry that repeats the lookup for the same item or a cancel that only closes the dialog.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import adapters.EpisodeListItem;
import wakanimapp.wakanimapp.R;

class ShowDetailCallback implements ResultCallback {
    @Override
    public void onResult(WelleliaWebClient.ResultCode retCode, String message, String data) {
        // Responses that arrive after the activity is gone or finishing are ignored.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        if (retCode == WelleliaWebClient.ResultCode.OK) {
            try {
                CatalogueShow item = fragment.webClient.gson.fromJson(data.toString(), CatalogueShow.class);
                int id = item.getIdShowItem();

                // grab the redirected show
                if (item.getRedirectToShowItem() != null && item.getRedirectToShowItem() != -1) {
                    // A redirect replaces the id unless it is null or -1. For example, id 10 with
                    // redirect 25 opens show 25, while a redirect of -1 opens show 10.
                    id = item.getRedirectToShowItem();
                }

                Bundle bundle = new Bundle();
                Intent intent = new Intent(fragment.getActivity(), ShowDetailActivity.class);
                intent.putExtra("idShowItem", id);
                // The title is the name of the fetched show, even when the id was redirected.
                intent.putExtra("title", item.getName());
                Activity a = fragment.getActivity();
                a.startActivity(intent);
                a.overridePendingTransition(R.anim.left_in, R.anim.stay);
            } catch (Exception ex) {
                if (!BoolConstants.DEBUG) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } else if (retCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
            // a bad request shows no dialog
        } else if (retCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
            final AlertDialog.Builder dialog = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new ShowErrorCloseListener(this));
            dialog.show();
        } else {
            final AlertDialog.Builder dialog = DialogHelper.createRetryDialog(fragment.getActivity(), new RetryShowListener(this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel only dismisses the dialog; unlike the agenda error dialog, it
                            // does not finish the activity.
                            dialogInterface.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    final DiaryFragment fragment;
    final EpisodeListItem item;

    ShowDetailCallback(DiaryFragment diaryFragment, EpisodeListItem item) {
        fragment = diaryFragment;
        this.item = item;
    }
}
