/*
 * Retry button for a failed feed load: it requests the stored page again as a non-refresh load, so
 * another failure shows this dialog again, then dismisses it.
 */
package app.ui.fragments;

import android.content.DialogInterface;

class RetryPageListener implements DialogInterface.OnClickListener
{
    final NotificationsCallback callback;

    RetryPageListener(NotificationsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        callback.fragment.loadPage(callback.page);
        dialog.dismiss()
        ;
    }
}
