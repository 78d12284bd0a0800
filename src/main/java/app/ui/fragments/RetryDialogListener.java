/*
 * Retry button handler for the failed-load dialog: it reloads the callback's page as a non-refresh
 * request, then dismisses the dialog.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {


    final NewsResponseCallback callback;


    RetryDialogListener(NewsResponseCallback callback) {
        this.callback = callback;

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.newsFragment.loadPage(callback.page);
        dialog.dismiss();
    }

}
