/*
 * Opens the action menu for one row. Each click on the row's button builds a fresh popup anchored
 * to that button from the notifications_actions menu. The choice goes to RemoveItemClickListener,
 * which reads the adapter, id and notification stored here.
 */
package app.notifications;

import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.wellelia.wakanimapp.common.models.Notifications;

import wakanimapp.wakanimapp.R;

class NotificationMenuListener implements View.OnClickListener
{
    /**
     * RemoveItemClickListener reads these fields to start the removal of this row's notification.
     */
    final NotificationsAdapter adapter;
    final ImageView anchor;
    final String idn;
    final Notifications notification;

    NotificationMenuListener(final NotificationsAdapter adapter, final ImageView anchor, final String idn, final Notifications notification) {
        this.adapter = adapter;
        this.anchor = anchor;
        this.idn = idn;
        this.notification = notification;
    }

    @Override
    public void onClick(View view) {
        final PopupMenu popup = new PopupMenu(adapter.getContext(), anchor);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.notifications_actions, popup.getMenu());
        popup.setOnMenuItemClickListener(new RemoveItemClickListener(this));
        popup.show();
    }
}
