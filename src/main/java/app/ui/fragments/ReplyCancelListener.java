/*
 * Cancel button of the reply-page retry dialog. It dismisses the dialog and settles the load-more
 * footer and refresh header, allowing further pages only if the last load held ten or more posts.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class ReplyCancelListener implements android.content.DialogInterface.OnClickListener {

    final ReplyPageLoadCallback callback;

    ReplyCancelListener(ReplyPageLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (callback.fragment.currentPosts != null) {
            callback.fragment.loadMoreContainer.loadMoreFinish(false, callback.fragment.currentPosts.size() >= 10);
        } else {
            callback.fragment.loadMoreContainer.loadMoreFinish(false, false);
        }
        callback.fragment.refreshLayout.refreshComplete();
    }

}
