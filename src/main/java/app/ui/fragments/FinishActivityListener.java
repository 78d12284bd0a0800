/*
 * Geo-restriction dialog button for episode lookups: it dismisses the dialog, then finishes the
 * host activity of the EpisodeCallback's fragment, if that fragment is still attached.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener
{
    final EpisodeCallback callback;

    FinishActivityListener(EpisodeCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().finish();
        }
    }
}
