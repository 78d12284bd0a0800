/*
 * Posts download notifications on one channel, which the constructor creates. For a single episode
 * that has completed or failed, it posts that episode's notification plus a summary for its
 * outcome group. From the download service, it posts one ongoing notification per downloading or
 * queued episode and makes their group summary, or an indeterminate placeholder, the foreground
 * notification. Posted notifications carry the tag "WakaDLNM" and use the episode id as id, with
 * ids 2 and 3 for the outcome summaries; the foreground notification is posted with id 1. Action
 * buttons broadcast to receivers, and a tap opens MainActivity, with the show id for episode
 * notifications.
 */
package app.downloads.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.downloads.DtrNotifActionReceiver;
import com.wellelia.wakanimapp.test.downloads.DtrNotifRemoveReceiver;
import com.wellelia.wakanimapp.test.downloads.ImageDownloader;
import com.wellelia.wakanimapp.test.downloads.WakaDownloadService;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.util.LinkedHashMap;
import java.util.Map;

import wakanimapp.wakanimapp.R;

public class DownloadNotificationHelper {

    /* Notification channel id */
    private String channelId;

    /**
     * The localized downloads string serves as both channel id and channel name. NotificationUtil
     * gets 0 as the description resource and 2 as the importance. The channel has to exist before
     * any builder posts on channelId, which is why this runs in the constructor.
     */
    public DownloadNotificationHelper(Context context) {
        channelId = context.getString(R.string.downloads);

        NotificationUtil.createNotificationChannel(context, channelId, R.string.downloads, 0, 2);
    }

    /**
     * Handles one episode's state change. State 18 removes that episode's notification, and states
     * other than completed or failed are ignored. The remaining states post an episode
     * notification, then refresh the summary for the matching group.
     */
    public void showSingleDownloadNotification(Context context, WakaDownloadData downloadData) {
        Log.d("WakaDLNM", "displayServiceNotificationForSingleDownload.");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The episode id doubles as the notification id, so a later state for the same episode
        // replaces its earlier notification.
        int notificationId = downloadData.episodeId;


        if (downloadData.downloadState == 18) {
            notificationManager.cancel("WakaDLNM", notificationId);
            return;
        }

        // only completed (3) and failed (4) downloads get a notification here
        if (downloadData.downloadState != Download.STATE_COMPLETED
                && downloadData.downloadState != Download.STATE_FAILED) {
            return;
        }

        // Completed and failed episodes go into separate groups, and each group has its own
        // summary.
        String groupId = downloadData.downloadState == Download.STATE_COMPLETED ? "WAKA_DOWNLOADS_COMPLETED" : "WAKA_DOWNLOADS_FAILED";
        // The request code is the state, so there is one delete PendingIntent per group; without
        // FLAG_UPDATE_CURRENT an existing one is reused, and its group extra is the same for that
        // state anyway. Swiping the notification away tells DtrNotifRemoveReceiver which group was
        // dismissed.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                context,
                downloadData.downloadState,
                new Intent(context, DtrNotifRemoveReceiver.class)
                        .putExtra("group", groupId),
                PendingIntent.FLAG_IMMUTABLE);

        Intent notificationIntent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("fromDtrNotif", true)
                .putExtra("dtrNotifShowId", downloadData.showId);
        // The intent is keyed by episode id and uses FLAG_UPDATE_CURRENT, so the show id extra is
        // refreshed each time the same episode is notified again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, downloadData.episodeId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification;

        String titleNotification = context.getResources()
                .getString(downloadData.downloadState == Download.STATE_COMPLETED ? R.string.exo_download_completed : R.string.exo_download_failed);

        // Auto-cancel removes the notification on tap; the episode title is the only text it
        // shows.
        notification = new NotificationCompat.Builder(context, channelId)
                .setColor(ContextCompat.getColor(context, R.color.colorSecondary))
                .setSmallIcon(R.drawable.ic_download_notif)
                .setContentIntent(pendingIntent)
                .setContentInfo(downloadData.episodeTitle)
                .setContentText(downloadData.episodeTitle)
                .setDeleteIntent(deletePendingIntent)
                .setGroup(groupId)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .build();
        notificationManager.notify("WakaDLNM", notificationId, notification);

        // This has the same target, extras and request code as the episode intent, so tapping the
        // summary opens the show of the episode notified most recently.
        Intent notificationGroupIntent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("fromDtrNotif", true)
                .putExtra("dtrNotifShowId", downloadData.showId);
        PendingIntent pendingGroupIntent = PendingIntent.getActivity(context, downloadData.episodeId,
                notificationGroupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Marked as the group summary so the system bundles that group's episode notifications
        // under it; its text is the completed or failed string, depending on state.
        Notification summaryNotification = new NotificationCompat.Builder(context, channelId)
                .setColor(ContextCompat.getColor(context, R.color.colorSecondary))
                .setSmallIcon(R.drawable.ic_download_notif)
                .setContentIntent(pendingGroupIntent)
                .setContentText(titleNotification)
                .setStyle(new NotificationCompat.InboxStyle()
                        .setSummaryText(titleNotification)
                )
                .setGroup(downloadData.downloadState == Download.STATE_COMPLETED ? "WAKA_DOWNLOADS_COMPLETED" : "WAKA_DOWNLOADS_FAILED")
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .build();

        // Summary ids are fixed, 2 for completed and 3 for failed, so each post replaces the
        // previous summary instead of adding another one.
        notificationId = downloadData.downloadState == Download.STATE_COMPLETED ? 2 : 3;
        notificationManager.notify("WakaDLNM", notificationId, summaryNotification);
    }

    /**
     * Rebuilds every service notification from the current download list; showResume decides
     * whether queued episodes offer a resume action.
     */
    public void showServiceNotification(WakaDownloadService service, WakaDownloadData[] downloads, boolean showResume) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

        // Keyed by episode id in insertion order, so notifications post in array order and a
        // repeated episode id keeps only its last notification.
        Map<Integer, Notification> notifsMap = new LinkedHashMap<>();
        int notificationId;
        int downloadingEpisodes = 0;
        int queuedEpisodes = 0;

        // Null or empty input skips straight to the placeholder branch below.
        if (downloads != null && downloads.length > 0) {
            for (WakaDownloadData downloadData : downloads) {
                // 2 => downloading, 0 => queued, other states are skipped
                if (downloadData.downloadState == Download.STATE_DOWNLOADING) {
                    ++downloadingEpisodes;
                } else if (downloadData.downloadState == Download.STATE_QUEUED) {
                    ++queuedEpisodes;
                } else {
                    continue;
                }
                // Using the episode id as notification id makes each refresh update the same entry
                // in place.
                notificationId = downloadData.episodeId;

                Intent intent = new Intent(service, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("fromDtrNotif", true)
                        .putExtra("dtrNotifShowId", downloadData.showId);
                PendingIntent pendingIntent = PendingIntent.getActivity(service, downloadData.episodeId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat
                        .Builder(service, channelId)
                        .setColor(ContextCompat.getColor(service, R.color.colorSecondary))
                        .setSmallIcon(R.drawable.ic_download_notif)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(service.getResources().getString(R.string.exo_download_downloading))
                        .setContentInfo(Math.round(downloadData.downloadPercentage) + "%");

                // Queued episodes get no pause or resume button unless showResume is true;
                // downloading episodes always get a pause button.
                if (downloadData.downloadState == Download.STATE_QUEUED && !showResume) {
                } else {
                    Intent pauseAllIntent = new Intent(service, DtrNotifActionReceiver.class);
                    PendingIntent pauseAllPendingIntent = null;

                    if (downloadData.downloadState == Download.STATE_DOWNLOADING) {
                        pauseAllIntent.putExtra("action", "pause");
                        // The request code is the action digit followed by the id. For example,
                        // episode 42 gives 142 for pause, 242 for resume and 342 for cancel, so
                        // each action of each episode gets its own PendingIntent.
                        pauseAllPendingIntent = PendingIntent.getBroadcast(
                                service,
                                Integer.parseInt(String.valueOf(1) + notificationId),
                                pauseAllIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        notificationBuilder.addAction(new NotificationCompat.Action(
                                0,
                                service.getString(R.string.pause_all),
                                pauseAllPendingIntent)
                        );
                    } else if (downloadData.downloadState == Download.STATE_QUEUED && showResume) {
                        pauseAllIntent.putExtra("action", "resume");
                        pauseAllPendingIntent = PendingIntent.getBroadcast(
                                service,
                                Integer.parseInt(String.valueOf(2) + notificationId),
                                pauseAllIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        notificationBuilder.addAction(new NotificationCompat.Action(
                                0,
                                service.getString(R.string.resume_all),
                                pauseAllPendingIntent)
                        );
                    }
                }

                // Every listed episode gets a cancel button, whose intent carries the episode id
                // and notification id so the receiver knows which download and notification to
                // drop.
                Intent cancelIntent = new Intent(service, DtrNotifActionReceiver.class);
                cancelIntent.putExtra("action", "cancel");
                cancelIntent.putExtra("epId", downloadData.episodeId);
                cancelIntent.putExtra("notificationId", notificationId);
                cancelIntent.putExtra("isServiceNotification", true);
                PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                        service,
                        Integer.parseInt(String.valueOf(3) + notificationId),
                        cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notificationBuilder.addAction(new NotificationCompat.Action(
                        0,
                        service.getString(R.string.cancel_download),
                        cancelPendingIntent)
                );

                // A null bitmap simply leaves the large icon unset.
                ImageDownloader imageDownloader = new ImageDownloader(service);
                Bitmap bitmap = imageDownloader.loadBitmap(service, downloadData.episodeImageFileName);

                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap);
                }

                // Ongoing with maximum priority keeps the entry pinned while the download is
                // active. The episode title set here replaces the downloading title set earlier,
                // and progress is the rounded percentage out of 100.
                Notification notification = notificationBuilder
                        .setProgress(100, Math.round(downloadData.downloadPercentage), false)
                        .setColor(ContextCompat.getColor(service, R.color.colorSecondary))
                        .setOngoing(true)
                        .setShowWhen(false)
                        .setAutoCancel(false)
                        .setGroup("WAKA_DOWNLOADS_DOWNLOADING")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentTitle(downloadData.episodeTitle)
                        .build();

                notifsMap.put(notificationId, notification);
            }
        }

        NotificationCompat.Builder serviceNotificationBuilder;

        // Each episode notification is posted right away, but the summary built in this branch is
        // not posted here; it is handed to startForeground instead.
        if (notifsMap.size() > 0) {
            for (Integer key : notifsMap.keySet()) {
                Notification n = notifsMap.get(key);
                if (n != null) {
                    notificationManager.notify("WakaDLNM", key, n);
                }
            }

            Intent notificationIntent = new Intent(service, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromDtrNotif", true);
            // Request code 1 with no show id extra, so tapping the summary opens MainActivity
            // without pointing at a specific show.
            PendingIntent pendingIntent = PendingIntent.getActivity(service, 1,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            if (downloadingEpisodes > 0) {
                style.addLine(service.getString(R.string.downloading) + " : " + downloadingEpisodes);
            }
            if (queuedEpisodes > 0) {
                style.addLine(service.getString(R.string.queued) + " : " + queuedEpisodes);
            }
            // For example, 2 downloading and 1 queued give one inbox line for each count, and a
            // text made of the download label plus the plural form for 3 episodes.
            String notifText = service.getString(R.string.download) + " - " + service.getResources()
                    .getQuantityString(R.plurals.nb_episode, notifsMap.size(), notifsMap.size());

            if (downloadingEpisodes + queuedEpisodes > 0) {
                style.setSummaryText(notifText);
            }

            serviceNotificationBuilder = new NotificationCompat.Builder(service, channelId)
                    .setColor(ContextCompat.getColor(service, R.color.colorSecondary))
                    .setSmallIcon(R.drawable.ic_download_notif)
                    .setContentIntent(pendingIntent)
                    .setContentInfo("")
                    .setContentText(notifText)
                    .setStyle(style)
                    .setGroup("WAKA_DOWNLOADS_DOWNLOADING")
                    .setGroupSummary(true);
        } else {
            // no downloads: keep the service in foreground with an indeterminate notification
            serviceNotificationBuilder = new NotificationCompat.Builder(service, channelId)
                    .setColor(ContextCompat.getColor(service, R.color.colorSecondary))
                    .setSmallIcon(R.drawable.ic_download_notif)
                    .setContentInfo("")

                    .setProgress(100, 50, true)
                    .setColor(ContextCompat.getColor(service, R.color.colorSecondary))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setAutoCancel(false)
                    .setGroup("WAKA_DOWNLOADS_DOWNLOADING")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle("");
        }
        // This runs on every refresh, and calling startForeground again with id 1 replaces the
        // previous foreground notification.
        service.startForeground(1, serviceNotificationBuilder.build());
    }
}
