/*
 * Negative button of the agenda retry dialog: dismisses it, then finishes the host activity if the
 * fragment is still attached to one.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DismissAndCloseListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }

    final LoadEpisodesCallback callback;

    DismissAndCloseListener(LoadEpisodesCallback loadEpisodesCallback) {
        callback = loadEpisodesCallback;
    }
}
