/*
 * Positive-button handler for the geo-restriction dialog after a reply load: it dismisses the
 * dialog, then finishes the host activity if one is still attached.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    private final ReplyLoadCallback callback;

    FinishClickListener(ReplyLoadCallback callback)
    {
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
