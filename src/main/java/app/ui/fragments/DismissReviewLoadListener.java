/*
 * Cancel handler for the retry dialog after a failed review load: it closes the retry dialog, then
 * dismisses the rating dialog fragment too.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DismissReviewLoadListener implements DialogInterface.OnClickListener {
    final ReviewLoadCallback callback;

    DismissReviewLoadListener(ReviewLoadCallback c) {
        callback = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        callback.fragment.dismiss();
    }
}
