/*
 * Retry button of the discussion-load dialog: it asks the fragment to load the same page again
 * through loadPosts, then dismisses the dialog.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DiscussionRetryListener implements android.content.DialogInterface.OnClickListener {

    final DiscussionLoadCallback callback;

    DiscussionRetryListener(DiscussionLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.fragment.loadPosts(callback.page);
        dialog.dismiss();
    }

}
