/*
 * Retry listener that re-runs checkServerAccess with its WebResponseHandler's application,
 * activity and web client, then dismisses the dialog.
 */
package app.dialogs;

import android.content.DialogInterface;

class RetryOnClick implements DialogInterface.OnClickListener {
    final WebResponseHandler handler;

    RetryOnClick(WebResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogHelper.checkServerAccess(handler.application, handler.activity, handler.client);
        dialog.dismiss();
    }
}
