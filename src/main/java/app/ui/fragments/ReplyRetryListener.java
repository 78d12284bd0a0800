/*
 * Retry button of the reply-page dialog: it reloads the same page with the same parent id through
 * loadReplies, where a failure can show this dialog again.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class ReplyRetryListener implements android.content.DialogInterface.OnClickListener {

    final ReplyPageLoadCallback callback;

    ReplyRetryListener(ReplyPageLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.loadReplies(callback.page, callback.parentId);
        dialog.dismiss();
    }

}
