/*
 * Retry button of the show-detail error dialog: sends a fresh show request for the same list item
 * through openShowDetail, then dismisses it.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryShowListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.fragment.openShowDetail(callback.item);
        dialogInterface.dismiss();
    }

    final ShowDetailCallback callback;

    RetryShowListener(ShowDetailCallback showDetailCallback) {
        callback = showDetailCallback;
    }
}
