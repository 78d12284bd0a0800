/*
 * Handles the server's answer to a continue-watching removal. On OK it drops the matching episode
 * from the adapter's shared list, reports the new size and refreshes the pages. A bad request
 * shows nothing. A geo-restriction shows a dialog that closes the activity, and any other failure
 * offers a retry.
 */
package app.home2;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import app.dialogs.DialogHelper;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class RemoveFromListCallback implements ResultCallback {
    final EpisodeCarouselAdapter adapter;
    final CatalogueEpisodeItemExtendedInformation information;

    RemoveFromListCallback(EpisodeCarouselAdapter adapter, CatalogueEpisodeItemExtendedInformation information) {
        this.adapter = adapter;
        this.information = information;
    }

    @Override
    public void onResult(ResultCode status, String result, String error) {
        // Once the activity is gone or finishing, nothing is done, so no list change or dialog
        // reaches a closing screen.
        if (adapter.context == null || ((WelleliaActivity) adapter.context).isFinishing()) {
            return;
        }
        if (status == ResultCode.OK) {
            // Finds the first entry with the same episode id: with ids [5, 8, 9] and id 8, index
            // ends at 1. With no match index equals the size, so the next check skips the removal.
            int index = 0;
            for (CatalogueEpisodeItemExtendedInformation item : adapter.episodes) {
                if (item.getId().equals(information.getId())) {
                    break;
                }
                index++;
            }
            if (index != -1) {
                if (index < adapter.episodes.size()) {
                    adapter.episodes.remove(index);
                    if (adapter.removalListener != null) {
                        adapter.removalListener.onRemoved(adapter.episodes.size());
                    }
                }
                // Combined with POSITION_NONE, this rebuilds every page from the shortened list.
                adapter.notifyDataSetChanged();
            }
        } else {
            if (status == ResultCode.NETWORK_BAD_REQUEST) {
                // a bad request shows no dialog
            } else if (status == ResultCode.NETWORK_IS_GEORESTRICTED) {

                DialogHelper.createGeoRestrictedDialog(adapter.context, new RemoveCloseListener(this)).show();
            } else {
                // Retry sends the removal again, and the other button only dismisses the dialog.
                AlertDialog.Builder dialog = DialogHelper.createRetryDialog(adapter.context, new RemoveRetryListener(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }
}
