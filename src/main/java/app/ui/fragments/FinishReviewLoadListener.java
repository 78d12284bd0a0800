/*
 * Click handler for the geo-restriction dialog after a review load: it closes that dialog, then
 * finishes the rating fragment's host activity when one is still attached.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class FinishReviewLoadListener implements DialogInterface.OnClickListener {
    final ReviewLoadCallback callback;

    FinishReviewLoadListener(ReviewLoadCallback c) {
        callback = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }
}
