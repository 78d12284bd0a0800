/*
 * Dismisses the retry dialog and, when the news list fragment still has an activity, finishes that
 * activity so the user leaves the screen.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {

    final NewsResponseCallback callback;


    ExitDialogListener(NewsResponseCallback callback) {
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
