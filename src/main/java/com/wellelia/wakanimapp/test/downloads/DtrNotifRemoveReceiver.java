package com.wellelia.wakanimapp.test.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * Runs when the user dismisses a completed or failed download notification. Once no child of
 * that group is left, the group's summary (WAKA_DOWNLOADS_COMPLETED id 2, WAKA_DOWNLOADS_FAILED
 * id 3) is removed too.
 */
public class DtrNotifRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String group = intent.getStringExtra("group");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (group == null || notificationManager == null) {
            return;
        }

        int summaryId;
        if ("WAKA_DOWNLOADS_COMPLETED".equals(group)) {
            summaryId = 2;
        } else if ("WAKA_DOWNLOADS_FAILED".equals(group)) {
            summaryId = 3;
        } else {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                boolean isChild = group.equals(sbn.getNotification().getGroup())
                        && (sbn.getNotification().flags & android.app.Notification.FLAG_GROUP_SUMMARY) == 0;
                if (isChild) {
                    // Another child of the group is still shown: keep its summary.
                    return;
                }
            }
        }

        notificationManager.cancel("WakaDLNM", summaryId);
    }
}
