/*
 * Retry button of the failed-removal dialog. It repeats the watchlist removal for the same
 * episode, which registers a new RemoveWatchlistCallback, and then dismisses the dialog.
 */
package app.watchlist;

import android.content.DialogInterface;

class RetryRemoveClickListener implements DialogInterface.OnClickListener {

    final RemoveWatchlistCallback callback;

    RetryRemoveClickListener(RemoveWatchlistCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        callback.adapter.removeFromWatchlist(callback.model);
        d.dismiss();
    }
}
