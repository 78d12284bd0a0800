/*
 * Button of the geo-restriction dialog for a show lookup: dismisses it, then finishes the host
 * activity if the fragment is still attached to one.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class ShowErrorCloseListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }

    final ShowDetailCallback callback;

    ShowErrorCloseListener(ShowDetailCallback showDetailCallback) {
        callback = showDetailCallback;
    }
}
