/*
 * Negative-button handler for the reply-load retry dialog. It dismisses the dialog and, while the
 * fragment is still attached, ends the load-more and pull-to-refresh indicators so the list stops
 * showing a load.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DismissRefreshListener implements DialogInterface.OnClickListener {
    private final ReplyLoadCallback callback;

    DismissRefreshListener(ReplyLoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {

        dialog.dismiss();

        if (callback.fragment.getActivity() != null) {
            // With 10 or more posts in the last parsed page, load-more stays enabled. With no page
            // parsed yet, it is turned off.
            if (callback.fragment.orphanPosts != null) {
                callback.fragment.loadMoreContainer.loadMoreFinish(false,
                        callback.fragment.orphanPosts.size() >= 10);
            } else {
                callback.fragment.loadMoreContainer.loadMoreFinish(false, false);
            }
            callback.fragment.refreshFrame.refreshComplete();
        }
    }
}
