/*
 * Button handler for the geo-restriction dialog shown by RemoveWatchlistCallback. It dismisses the
 * dialog and then finishes the activity hosting the adapter, skipping that step when the context
 * is null.
 */
package app.watchlist;

import android.content.DialogInterface;

import com.wellelia.wakanimapp.test.WelleliaActivity;

class FinishActivityClickListener implements DialogInterface.OnClickListener {

    final RemoveWatchlistCallback callback;

    FinishActivityClickListener(RemoveWatchlistCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        d.dismiss();
        if ((WelleliaActivity) callback.adapter.context != null) {
            (((WelleliaActivity) callback.adapter.context)).finish();
        }
    }
}
