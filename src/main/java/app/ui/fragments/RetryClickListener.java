/*
 * Retry-button handler for the reply-load error dialog: it re-requests the failed callback's page
 * and parent id, then dismisses the dialog.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ReplyLoadCallback callback;

    RetryClickListener(ReplyLoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Launch a new refresh
        callback.fragment.loadReplies(callback.page, callback.parentId);
        dialog.dismiss();
    }
}
