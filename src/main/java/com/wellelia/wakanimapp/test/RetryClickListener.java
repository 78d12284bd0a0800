/*
 * Retry button of the error dialog. It sends the playlist request again with the same forwarded
 * callback, then dismisses the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ContentResponseCallback owner;

    RetryClickListener(ContentResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.home.requestPlaylists(owner.callback);
        dialog.dismiss();
    }
}
