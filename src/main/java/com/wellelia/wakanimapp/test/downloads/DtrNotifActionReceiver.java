/*
 * Maps the "action" extra of a broadcast onto the shared WakaDownloader: "pause" calls pauseAll,
 * "resume" calls startService, and "cancel" removes one episode's download and its notification. A
 * broadcast without an action, with an unknown action, or received while getOrCreateInstance
 * returns null changes nothing.
 */
package com.wellelia.wakanimapp.test.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles the pause, resume and cancel actions of the ongoing download notifications built by
 * DownloadNotificationHelper.showServiceNotification.
 */
public class DtrNotifActionReceiver extends BroadcastReceiver {

    private static final String TAG = "DtrNotifAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        WakaDownloader downloader = WakaDownloader.getOrCreateInstance(context);

        if (action == null || downloader == null) {
            return;
        }

        Log.d(TAG, "onReceive - action = " + action);

        switch (action) {
            case "pause":
                downloader.pauseAll();
                break;
            case "resume":
                downloader.startService();
                break;
            case "cancel":
                int episodeId = intent.getIntExtra("epId", -1);
                // The notification id falls back to the episode id, so a sender that only puts
                // "epId" still cancels the notification numbered after that episode.
                int notificationId = intent.getIntExtra("notificationId", episodeId);

                if (episodeId != -1) {
                    downloader.removeDownloadForEpisode(episodeId);
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // A notification is only removed when both this tag and the id match the ones
                    // it was posted with.
                    notificationManager.cancel("WakaDLNM", notificationId);
                }
                break;
        }
    }
}
