/*
 * Dialog button handler that dismisses the dialog, then finishes the host activity of the fragment
 * held by the stored NotificationsCallback, if that fragment is still attached.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class DismissAndFinishListener2 implements DialogInterface.OnClickListener
{
    final NotificationsCallback callback;

    DismissAndFinishListener2(NotificationsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (callback.fragment.getActivity() != null)
            callback.fragment.getActivity().finish();
    }
}
