/*
 * Button of the geo-restriction dialog for an agenda load: dismisses it, then finishes the host
 * activity if the fragment is still attached.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class GeoRestrictedCloseListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }

    final LoadEpisodesCallback callback;

    GeoRestrictedCloseListener(LoadEpisodesCallback loadEpisodesCallback) {
        callback = loadEpisodesCallback;
    }
}
