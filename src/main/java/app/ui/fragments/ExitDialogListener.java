package app.ui.fragments;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then finishes the host activity only if the fragment is still attached.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {

    final NewsResponseCallback isWithProgresBar;


    ExitDialogListener(NewsResponseCallback isWithProgresBar) {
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
