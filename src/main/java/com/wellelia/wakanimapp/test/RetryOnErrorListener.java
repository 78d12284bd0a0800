/*
 * Handles the retry button after a failed user refresh. It closes the dialog and reruns
 * fetchUserAndNavigate() with the callback's registered flag.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class RetryOnErrorListener implements DialogInterface.OnClickListener{

    final LoginResultCallback callback;

    RetryOnErrorListener(LoginResultCallback callback){

        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        callback.fragment.fetchUserAndNavigate(this.callback.registered);
    }
}
