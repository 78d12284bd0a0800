package app.ui.fragments;

import android.content.DialogInterface;

/**
 * The geo-restriction dialog only leads out: it dismisses and finishes the host activity if still
 * attached, offering no retry.
 */
class GeoBlockDialogListener implements DialogInterface.OnClickListener {

    final NewsResponseCallback isWithProgresBar;


    GeoBlockDialogListener(NewsResponseCallback isWithProgresBar) {
        this.isWithProgresBar = isWithProgresBar;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        if (isWithProgresBar.newsFragment.getActivity() != null) {
            isWithProgresBar.newsFragment.getActivity().finish();
        }

    }
}
