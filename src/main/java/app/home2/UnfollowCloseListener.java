/*
 * Button handler for the geo-restriction dialog that UnfollowCallback opens: it dismisses the
 * dialog and finishes the adapter's activity if one is set.
 */
package app.home2;

import android.content.DialogInterface;

class UnfollowCloseListener implements DialogInterface.OnClickListener {
        final UnfollowCallback owner;

        UnfollowCloseListener(UnfollowCallback owner) {
            this.owner = owner;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (owner.adapter.activity != null) owner.adapter.activity.finish();
        }
    }
