/*
 * Reacts to the postReview result for the rating dialog. A successful reply updates the fragment's
 * overall note, geo-restriction shows a dialog whose button finishes the activity, and other
 * failures show a retry dialog. A retry goes through RetryReviewSaveListener, which calls
 * saveReview and so posts again with a new callback of this class. Every path except the retry
 * dialog ends by dismissing the fragment, which makes onDismiss report the note.
 */
package app.ui.fragments;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.wellelia.wakanimapp.common.models.PublicReviews;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

/**
 * Handles the postReview result. The rating dialog is dismissed at the end, except while a
 * retry dialog is shown; it is then dismissed on cancel or when the retried save completes.
 */
class ReviewSaveCallback implements ResultCallback {
    final ShowRatingDialogFragment fragment;
    final int showId;

    ReviewSaveCallback(ShowRatingDialogFragment f, int id) {
        fragment = f;
        showId = id;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode resultCode, String msg, String jsonw) {
        // When the activity is gone or finishing, no result is handled, but the fragment is still
        // dismissed at the end.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            if (resultCode == WelleliaWebClient.ResultCode.OK) {
                // A null or "null" body keeps the previous noteOverall, which is -1 if no note was
                // ever received.
                if (jsonw != null && !jsonw.equals("null")) {
                    PublicReviews publicReviews = ((WelleliaActivity) fragment.activity)
                    .webClient.gson.fromJson(jsonw, PublicReviews.class);
                    // Only the overall note is read back; the ratings and text already sit in the
                    // widgets.
                    fragment.noteOverall = publicReviews.getNoteOverall();
                }
            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                // bad requests are ignored
            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {

                    DialogInterface.OnClickListener cListener = new CloseReviewSaveListener(this);

                    AlertDialog.Builder alertDialogBuilder = DialogHelper
                            .createGeoRestrictedDialog(fragment.getActivity(), cListener);
                    alertDialogBuilder.show();
                }
            } else {
                if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                    DialogInterface.OnClickListener rListener = new RetryReviewSaveListener(this);

                    // Cancelling closes both the retry dialog and the rating dialog, so onDismiss
                    // still reports the note.
                    DialogInterface.OnClickListener cListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            fragment.dismiss();
                        }
                    };

                    AlertDialog.Builder alertDialogBuilder =
                    DialogHelper.createRetryDialog(fragment.getActivity(), rListener, cListener);
                    alertDialogBuilder.show();
                    // Skipping the final dismiss keeps the rating widgets alive, which a retry
                    // needs because saveReview reads the current bars and text.
                    return;
                }
            }
        }
        // Reached after an OK, a bad request, a geo-restriction dialog, or a gone activity;
        // dismissing triggers onDismiss, which sends noteOverall to the target fragment.
        fragment.dismiss();
    }
}
