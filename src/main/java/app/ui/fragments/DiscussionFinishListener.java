/*
 * Button of the geo-restriction dialog shown by DiscussionLoadCallback: it dismisses the dialog
 * and finishes the host activity while the fragment is attached.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DiscussionFinishListener implements android.content.DialogInterface.OnClickListener {

    final DiscussionLoadCallback callback;

    DiscussionFinishListener(DiscussionLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }

}
