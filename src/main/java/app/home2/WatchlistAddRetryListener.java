/*
 * Retry button for a failed watchlist add: it calls updateWatchlist again with the stored episode
 * and remove flag, then dismisses the dialog.
 */
package app.home2;

import android.content.DialogInterface;

class WatchlistAddRetryListener implements DialogInterface.OnClickListener {
    final WatchlistAddCallback callback;

    WatchlistAddRetryListener(WatchlistAddCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.adapter.updateWatchlist(callback.information, callback.remove);
        dialogInterface.dismiss();
    }
}
