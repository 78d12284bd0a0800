/*
 * Dialog button listener used for the geo-restriction dialog. It dismisses the dialog and then
 * finishes the home fragment's activity if the fragment still has one.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
    final ContentResponseCallback owner;

    CloseClickListener(ContentResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (owner.home.getActivity() != null) {
            owner.home.getActivity().finish();
        }
    }
}
