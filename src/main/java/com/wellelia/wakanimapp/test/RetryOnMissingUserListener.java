/*
 * Handles the retry button shown when the refresh succeeded but no user was cached. It closes the
 * dialog and repeats fetchUserAndNavigate() with the same registered flag.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryOnMissingUserListener implements DialogInterface.OnClickListener {

    final LoginResultCallback callback;

    RetryOnMissingUserListener(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        callback.fragment.fetchUserAndNavigate(this.callback.registered);
    }
}
