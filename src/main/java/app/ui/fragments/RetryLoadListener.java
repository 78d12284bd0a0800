/*
 * Retry button of the agenda error dialog: reloads the same month offset through loadPage, so
 * another failure opens the dialog again, then dismisses it.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryLoadListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.fragment.loadPage(callback.monthOffset);
        dialogInterface.dismiss();
    }

    final LoadEpisodesCallback callback;

    RetryLoadListener(LoadEpisodesCallback loadEpisodesCallback) {
        callback = loadEpisodesCallback;
    }
}
