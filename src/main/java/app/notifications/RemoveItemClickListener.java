/*
 * Handles the action menu choice: only the remove item calls removeNotification, using the id and
 * notification held by the menu listener. Every click returns true, so every click counts as
 * handled.
 */
package app.notifications;

import android.view.MenuItem;
import android.widget.PopupMenu;

import wakanimapp.wakanimapp.R;

class RemoveItemClickListener implements PopupMenu.OnMenuItemClickListener
{
    final NotificationMenuListener owner;

    RemoveItemClickListener(final NotificationMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.notifications_action_remove) {
            owner.adapter.removeNotification(owner.idn, owner.notification);
        }

        return true;
    }
}
