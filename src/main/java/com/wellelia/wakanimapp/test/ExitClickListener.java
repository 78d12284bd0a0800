/*
 * Exit button of the retry dialog. It dismisses the dialog and finishes the hosting activity when
 * the fragment still has one.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    final ContentResponseCallback owner;

    ExitClickListener(ContentResponseCallback owner) {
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
