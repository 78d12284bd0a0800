/*
 * Retry button handler for UnfollowCallback's error dialog: it calls toggleFollow again with the
 * same button and show, then dismisses the dialog.
 */
package app.home2;

import android.content.DialogInterface;

class UnfollowRetryListener implements DialogInterface.OnClickListener {
        final UnfollowCallback owner;

        UnfollowRetryListener(UnfollowCallback owner) {
            this.owner = owner;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            owner.adapter.toggleFollow(owner.button, owner.show);
            dialog.dismiss();
        }
    }
