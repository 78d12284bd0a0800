/*
 * Handles the server's answer to removing a show from the watchlist. On OK it clears the show's
 * followed flag, so the episode menu offers adding next time. A bad request shows nothing. A
 * geo-restriction shows a dialog that closes the activity, and any other failure shows a retry
 * dialog.
 */
package app.home2;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import app.dialogs.DialogHelper;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class WatchlistRemoveCallback implements ResultCallback {
    final EpisodeCarouselAdapter adapter;
    final CatalogueEpisodeItemExtendedInformation information;
    /**
     * Kept so that a retry repeats the same request. The adapter passes true for a deletion.
     */
    final Boolean remove;

    WatchlistRemoveCallback(EpisodeCarouselAdapter adapter, CatalogueEpisodeItemExtendedInformation information, Boolean remove) {
        this.adapter = adapter;
        this.information = information;
        this.remove = remove;
    }

    @Override
    public void onResult(ResultCode status, String result, String error) {
        // Skips all work once the activity is gone or finishing.
        if (adapter.context == null || ((WelleliaActivity) adapter.context).isFinishing()) {
            return;
        }
        if (status == ResultCode.OK) {
            information.getShow().setFollowedByMe(false);
        } else {
            if (status == ResultCode.NETWORK_BAD_REQUEST) {
                // a bad request shows no dialog
            } else if (status == ResultCode.NETWORK_IS_GEORESTRICTED) {

                DialogHelper.createGeoRestrictedDialog(adapter.context, new WatchlistRemoveCloseListener(this)).show();
            } else {
                // Retry repeats the deletion, and the other button only dismisses the dialog.
                AlertDialog.Builder dialog = DialogHelper.createRetryDialog(adapter.context, new WatchlistRemoveRetryListener(this), new DialogInterface.OnClickListener() {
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
