/*
 * Retry button for a failed list removal: it sends the same removal again for the stored episode,
 * then dismisses the dialog.
 */
package app.home2;

import android.content.DialogInterface;

class RemoveRetryListener implements DialogInterface.OnClickListener {
    final RemoveFromListCallback callback;

    RemoveRetryListener(RemoveFromListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.adapter.removeEpisodeFromList(callback.information);
        dialogInterface.dismiss();
    }
}
