/*
 * Retry handler for a failed review load: it requests the review again for the callback's show id,
 * then closes the retry dialog.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryReviewLoadListener implements DialogInterface.OnClickListener {
    final ReviewLoadCallback callback;

    RetryReviewLoadListener(ReviewLoadCallback c) {
        callback = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.fragment.loadReview(callback.showId);
        dialogInterface.dismiss();
    }
}
