/*
 * Retry button handler for FollowCallback's error dialog: it resends the watchlist request for the
 * same button and show through toggleFollow, then dismisses.
 */
package app.home2;

import android.content.DialogInterface;

class FollowRetryListener implements DialogInterface.OnClickListener {
        final FollowCallback owner;

        FollowRetryListener(FollowCallback owner) {
            this.owner = owner;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            owner.adapter.toggleFollow(owner.button, owner.show);
            dialog.dismiss();
        }
    }
