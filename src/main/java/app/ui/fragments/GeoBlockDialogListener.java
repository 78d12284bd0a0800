/*
 * Button handler for the geo-restriction dialog: it dismisses the dialog and finishes the news
 * list's activity if the fragment is still attached to one.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class GeoBlockDialogListener implements DialogInterface.OnClickListener {

    final NewsResponseCallback callback;


    GeoBlockDialogListener(NewsResponseCallback callback) {
        this.callback = callback;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        if (callback.newsFragment.getActivity() != null) {
            callback.newsFragment.getActivity().finish();
        }

    }
}
