/*
 * Button handler for the geo-restriction dialog of a failed watchlist add: it dismisses the
 * dialog, then finishes the adapter's activity when a context is still set.
 */
package app.home2;

import android.content.DialogInterface;

import com.wellelia.wakanimapp.test.WelleliaActivity;

class WatchlistAddCloseListener implements DialogInterface.OnClickListener {
    final WatchlistAddCallback callback;

    WatchlistAddCloseListener(WatchlistAddCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (callback.adapter.context != null) {
            ((WelleliaActivity) callback.adapter.context).finish();
        }
    }
}
