package app.ui.fragments;

import android.content.DialogInterface;

/**
 * Reloads the same page as a first load, so another failure reopens this dialog.
 */
class RetryDialogListener implements DialogInterface.OnClickListener {


    final NewsResponseCallback isWithProgresBar;


    RetryDialogListener(NewsResponseCallback isWithProgresBar) {
        this.isWithProgresBar = isWithProgresBar;

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        isWithProgresBar.newsFragment.loadPage(isWithProgresBar.page);
        dialog.dismiss();
    }

}
