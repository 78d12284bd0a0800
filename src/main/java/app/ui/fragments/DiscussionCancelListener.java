/*
 * Cancel button of the discussion-load retry dialog. It dismisses the dialog and, if the fragment
 * is still attached, settles the load-more footer and refresh header, allowing more pages only
 * when the last load held ten or more posts.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DiscussionCancelListener implements android.content.DialogInterface.OnClickListener {

    final DiscussionLoadCallback callback;

    DiscussionCancelListener(DiscussionLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (callback.fragment.getActivity() != null) {
            if (callback.fragment.currentPosts != null) {
                callback.fragment.loadMoreContainer.loadMoreFinish(false, callback.fragment.currentPosts.size() >= 10);
            } else {
                callback.fragment.loadMoreContainer.loadMoreFinish(false, false);
            }
            callback.fragment.refreshLayout.refreshComplete();
        }
    }

}
