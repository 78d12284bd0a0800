/*
 * Answers whether the app may show notifications, optionally for one named channel.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

public class NotificationChecker {
    // On Android O and later a blocked channel also counts as disabled
    public static boolean areNotificationsEnabled(Context context, String channelId) {
        // On O and later, the app-wide switch being off gives false. When it is on, an empty
        // channel id, a missing notification service or an unknown channel all count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                if (!TextUtils.isEmpty(channelId)) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                        if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Before O there are no channels, so only the app-wide switch decides and channelId is
        // ignored.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return true;
        }
        return false;
    }
}
