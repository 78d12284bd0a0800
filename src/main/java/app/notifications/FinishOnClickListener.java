/*
 * Dialog button handler that dismisses the dialog and then finishes the adapter's activity, which
 * it reaches through the owning callback. A null activity is skipped.
 */
package app.notifications;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final RemoveResponseCallback owner;

    FinishOnClickListener(RemoveResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(owner.adapter.activity != null) {
            owner.adapter.activity.finish();
        }
    }
}
