/*
 * Handles the web client's reply to the watchlist removal that HomeAdapter.toggleFollow sends for
 * a followed show, and brings the show model and its heart button back in line. On OK it flips the
 * show's followed flag. A geo-restriction reply opens a dialog wired to FollowCloseListener. Any
 * other failure except a bad request opens a retry dialog wired to FollowRetryListener. Whatever
 * the outcome, it reopens the adapter's request gate and redraws the button from the show's
 * current flag.
 */
package app.home2;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import wakanimapp.wakanimapp.R;

class FollowCallback implements ResultCallback {
        /**
         * The adapter, button and show stay package-visible so the dialog listeners can replay the
         * same request through owner.
         */
        final HomeAdapter adapter;
        final Button button;
        final CatalogueShow show;

        FollowCallback(HomeAdapter adapter, Button button, CatalogueShow show) {
            this.adapter = adapter;
            this.button = button;
            this.show = show;
        }

        @Override public void onResult(WelleliaWebClient.ResultCode error, String result, String data) {
            // Nothing runs while the activity is missing or finishing, and that includes the reset
            // of noRequestPending below, so the adapter's gate stays closed in that case.
            if (adapter. activity != null && !adapter.activity.isFinishing()) {
                if (error == WelleliaWebClient.ResultCode.OK) {
                    // The flag is flipped only on OK, so after any failure the icon below is
                    // redrawn from the unchanged state.
                    show.setFollowedByMe(!show.isFollowedByMe());
                } else if (error == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                    // bad requests are ignored
                } else if (error == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                    if (adapter.activity != null && !adapter.activity.isFinishing()) {
                        AlertDialog.Builder dialog = DialogHelper.createGeoRestrictedDialog(adapter.activity,
                                new FollowCloseListener(this));
                        dialog.show();
                    }
                } else {
                    if (adapter.activity != null && !adapter.activity.isFinishing()) {
                        AlertDialog.Builder dialog = DialogHelper.createRetryDialog(adapter.activity,
                                new FollowRetryListener(this), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }
                }
                // The reset runs right after any dialog is shown, before the user can press retry,
                // so the retry's toggleFollow call gets past the gate.
                adapter.noRequestPending = true;
                // Minus heart when followed, plus heart otherwise, matching the icon bindFeatured
                // draws.
                if (show.isFollowedByMe()) {
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(adapter.activity, R.drawable.ic_heart_moins), null, null, null);
                } else {

                    button.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(adapter.activity, R.drawable.ic_heart_plus), null, null, null);
                }
            }
        }
    }
