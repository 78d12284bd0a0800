/*
 * Handles the getReview result for the rating dialog. A successful reply with a body fills the
 * review text, the four rating bars, the save button label and the overall note from the parsed
 * review. A geo-restriction result offers only to finish the activity. Other failures offer a
 * retry or a dismissal, and bad-request results leave the form as it is. The fragment and show id
 * are kept so the dialog listeners built here can reach them.
 */
package app.ui.fragments;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.wellelia.wakanimapp.common.models.PublicReviews;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import wakanimapp.wakanimapp.R;

class ReviewLoadCallback implements ResultCallback {
    final ShowRatingDialogFragment fragment;
    final int showId;

    ReviewLoadCallback(ShowRatingDialogFragment f, int id) {
        fragment = f;
        showId = id;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode resultCode, String msg, String jsonw) {
        // Results that arrive after the host activity is gone or finishing are dropped, because
        // the views and dialogs need a live activity.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            if (resultCode == WelleliaWebClient.ResultCode.OK) {
                // A null body or the literal text "null" is treated as no review: the form keeps
                // its defaults and noteOverall keeps its previous value.
                if (jsonw != null && !jsonw.equals("null")) {
                    // Parsed with the host's web client Gson, so fragment.activity must be a
                    // WelleliaActivity.
                    PublicReviews publicReview = ((WelleliaActivity) fragment.activity)
                    .webClient.gson.fromJson(jsonw, PublicReviews.class);

                    fragment.reviewText.setText(publicReview.getMessage());
                    fragment.storyRating.setRating(publicReview.getRatingStory());
                    fragment.musicRating.setRating(publicReview.getRatingMusic());
                    fragment.characterRating.setRating(publicReview.getRatingCharacter());
                    fragment.animationRating.setRating(publicReview.getRatingAnimation());

                    //edit button contents if show have reviews
                    fragment.saveButton.setText(
                        fragment.activity.getResources().getString(R.string.show_rating_modify));

                    // Stored so that onDismiss reports this note to the target fragment.
                    fragment.noteOverall = publicReview.getNoteOverall();
                }
            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                // bad requests are ignored
            } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                AlertDialog.Builder alertDialogBuilder = DialogHelper.createGeoRestrictedDialog(
                fragment.getActivity(), new FinishReviewLoadListener(this));
                alertDialogBuilder.show();
            } else {
                // Retry reloads the same show; cancel closes both the retry dialog and the rating
                // dialog.
                DialogInterface.OnClickListener rListener = new RetryReviewLoadListener(this);
                DialogInterface.OnClickListener cListener = new DismissReviewLoadListener(this);

                AlertDialog.Builder alertDialogBuilder = DialogHelper
                        .createRetryDialog(fragment.getActivity(), rListener, cListener);
                alertDialogBuilder.show();
            }

        }
    }
}
