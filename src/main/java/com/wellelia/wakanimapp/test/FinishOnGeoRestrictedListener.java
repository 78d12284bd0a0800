/*
 * Handles the dismiss button of the geo-restriction dialog raised after a failed user refresh. It
 * closes the dialog and finishes the login fragment's activity when one is still attached.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class FinishOnGeoRestrictedListener implements DialogInterface.OnClickListener {
    final LoginResultCallback callback;

    FinishOnGeoRestrictedListener(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        if (callback.fragment.getActivity() != null) {

            callback.fragment.getActivity().finish();
        }
    }
}
