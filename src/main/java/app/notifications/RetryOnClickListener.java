/*
 * Retry button handler: resends the delete for the same id and notification through the adapter,
 * which creates a new callback, then dismisses the dialog.
 */
package app.notifications;

import android.content.DialogInterface;

class RetryOnClickListener implements DialogInterface.OnClickListener {
    final RemoveResponseCallback owner;

    RetryOnClickListener(RemoveResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.adapter.removeNotification(owner.idn, owner.notification);
        dialog.dismiss();
    }
}
