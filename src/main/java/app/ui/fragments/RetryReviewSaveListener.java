/*
 * Retry handler for a failed review save: it posts the fragment's current ratings and text again
 * for the callback's show, then closes the dialog.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryReviewSaveListener implements DialogInterface.OnClickListener {
    final ReviewSaveCallback callback;

    RetryReviewSaveListener(ReviewSaveCallback c) {
        callback = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.fragment.saveReview(callback.showId);
        dialogInterface.dismiss();
    }
}
