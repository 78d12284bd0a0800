/*
 * Turns requests from anywhere in the app into intents, starts itself in the foreground for each
 * one, and hands the command to the shared WakaDownloader. A static send method builds an intent
 * with an action and extras. onStartCommand first refreshes the ongoing-downloads notification,
 * then switches on the action and calls the matching WakaDownloader method. The service attaches
 * itself to the downloader in onCreate and detaches in onDestroy. notifyDownload,
 * notifyOngoingDownloads and shutdown are exposed to the code holding the service, and isStopped
 * tells it whether the service is between a command and a stop.
 */
package com.wellelia.wakanimapp.test.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.downloads.notify.DownloadNotificationHelper;

/**
 * Foreground service that keeps the process alive while WakaDownloader's two DownloadManagers
 * work. Commands arrive as intents (from the static send methods, or the RESTART action from
 * PlatformScheduler) and are routed to WakaDownloader's receive methods on the main thread.
 */
public class WakaDownloadService extends Service {

    private static final String TAG = "WakaDLService";

    /**
     * Each action is this prefix plus a verb, which keeps the action strings apart from those of
     * other components.
     */
    private static final String ACTION_PREFIX = "com.wellelia.wakanimapp.test.downloads.WakaDownloadService.";
    static final String ACTION_INIT = ACTION_PREFIX + "INIT";
    /* Sent by PlatformScheduler once the download requirements are met again. */
    static final String ACTION_RESTART = ACTION_PREFIX + "RESTART";
    static final String ACTION_ADD_DOWNLOAD = ACTION_PREFIX + "ADD_DOWNLOAD";
    static final String ACTION_REMOVE_DOWNLOAD = ACTION_PREFIX + "REMOVE_DOWNLOAD";
    static final String ACTION_REMOVE_SHOW_DOWNLOADS = ACTION_PREFIX + "REMOVE_SHOW_DOWNLOADS";
    static final String ACTION_REMOVE_ALL_DOWNLOADS = ACTION_PREFIX + "REMOVE_ALL_DOWNLOADS";
    static final String ACTION_RESUME_DOWNLOADS = ACTION_PREFIX + "RESUME_DOWNLOADS";
    static final String ACTION_PAUSE_DOWNLOADS = ACTION_PREFIX + "PAUSE_DOWNLOADS";
    static final String ACTION_SET_REQUIREMENTS = ACTION_PREFIX + "SET_REQUIREMENTS";
    static final String ACTION_SET_STOP_REASON = ACTION_PREFIX + "SET_STOP_REASON";

    /**
     * Extra keys are written by the send methods and read by onStartCommand, so a key change must
     * be made in both places.
     */
    private static final String KEY_DOWNLOAD_REQUEST = "download_request";
    private static final String KEY_EPISODE_ID = "episode_id";
    private static final String KEY_SHOW_ID = "show_id";
    private static final String KEY_REQUIREMENTS = "requirements";
    private static final String KEY_STOP_REASON = "stop_reason";

    private DownloadNotificationHelper notificationHelper;
    private WakaDownloader downloader;
    /**
     * Starts true, is cleared by every command and is set again by shutdown and onDestroy.
     */
    private boolean isStopped = true;

    public static void start(Context context) {
        startService(context, new Intent(context, WakaDownloadService.class).setAction(ACTION_INIT));
    }

    public static void sendAddDownload(Context context, DownloadRequest downloadRequest) {
        // DownloadRequest is Parcelable and travels inside the intent; STOP_REASON_NONE adds the
        // download without a stop reason.
        startService(context, new Intent(context, WakaDownloadService.class)
                .setAction(ACTION_ADD_DOWNLOAD)
                .putExtra(KEY_DOWNLOAD_REQUEST, downloadRequest)
                .putExtra(KEY_STOP_REASON, Download.STOP_REASON_NONE));
    }

    public static void sendRemoveDownload(Context context, String episodeId) {
        // Ids travel as strings and are parsed in onStartCommand; a string that is not an integer
        // is logged there and the command is dropped.
        startService(context, new Intent(context, WakaDownloadService.class)
                .setAction(ACTION_REMOVE_DOWNLOAD)
                .putExtra(KEY_EPISODE_ID, episodeId));
    }

    public static void sendRemoveShowDownloads(Context context, String showId) {
        startService(context, new Intent(context, WakaDownloadService.class)
                .setAction(ACTION_REMOVE_SHOW_DOWNLOADS)
                .putExtra(KEY_SHOW_ID, showId));
    }

    public static void sendRemoveAllDownloads(Context context) {
        startService(context, new Intent(context, WakaDownloadService.class).setAction(ACTION_REMOVE_ALL_DOWNLOADS));
    }

    public static void sendResumeDownloads(Context context) {
        startService(context, new Intent(context, WakaDownloadService.class).setAction(ACTION_RESUME_DOWNLOADS));
    }

    public static void sendPauseDownloads(Context context) {
        startService(context, new Intent(context, WakaDownloadService.class).setAction(ACTION_PAUSE_DOWNLOADS));
    }

    public static void sendSetRequirements(Context context, Requirements requirements) {
        startService(context, new Intent(context, WakaDownloadService.class)
                .setAction(ACTION_SET_REQUIREMENTS)
                .putExtra(KEY_REQUIREMENTS, requirements));
    }

    /**
     * The service calls startForeground as soon as it gets the command, so it may be started as a
     * foreground service from the background (API 26+).
     */
    private static void startService(Context context, Intent intent) {
        try {
            // ContextCompat calls startForegroundService on API 26 and above and startService
            // below that.
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            // Background start refused by the platform (API 31+): the command is dropped.
            Log.e(TAG, "Failed to start service for " + intent.getAction() + " - " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate.");
        notificationHelper = new DownloadNotificationHelper(this);
        // The downloader is fetched in onCreate, which runs before the first onStartCommand;
        // onStartCommand reads it straight away for the notification.
        downloader = WakaDownloader.getOrCreateInstance(this);
        downloader.attachService(this);
        // DownloadManagers start paused; as ExoPlayer's DownloadService does, the service resumes
        // them, unless the user paused the downloads.
        if (!downloader.isPaused()) {
            downloader.receiveResumeDownloads();
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Cleared for every command, including ones that are ignored further down.
        isStopped = false;

        // Foreground at once, as required for a service started with startForegroundService.
        notifyOngoingDownloads(downloader.getOngoingDownloads(true));

        // A null intent is possible when the system recreates this sticky service; it is handled
        // as INIT, which only shows the notification.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand - action = " + action);

        if (action == null) {
            action = ACTION_INIT;
        }

        switch (action) {
            case ACTION_INIT:
                break;
            // RESTART and RESUME_DOWNLOADS share one path, so both simply resume.
            case ACTION_RESTART:
            case ACTION_RESUME_DOWNLOADS:
                downloader.receiveResumeDownloads();
                break;
            case ACTION_ADD_DOWNLOAD:
                // A missing request is logged and skipped instead of throwing, so a bad intent
                // leaves the service running with only its notification.
                DownloadRequest downloadRequest = intent.getParcelableExtra(KEY_DOWNLOAD_REQUEST);
                if (downloadRequest != null) {
                    // A missing stop reason defaults to STOP_REASON_NONE.
                    downloader.receiveAddDownload(downloadRequest, intent.getIntExtra(KEY_STOP_REASON, Download.STOP_REASON_NONE));
                } else {
                    Log.e(TAG, "Ignored ADD_DOWNLOAD: missing download request.");
                }
                break;
            case ACTION_REMOVE_DOWNLOAD:
                // For example, "123" removes episode 123, while "abc" or a missing extra removes
                // nothing.
                Integer episodeId = parseId(intent.getStringExtra(KEY_EPISODE_ID));
                if (episodeId != null) {
                    downloader.receiveRemoveDownload(episodeId);
                }
                break;
            case ACTION_REMOVE_SHOW_DOWNLOADS:
                Integer showId = parseId(intent.getStringExtra(KEY_SHOW_ID));
                if (showId != null) {
                    downloader.receiveRemoveShowDownloads(showId);
                }
                break;
            case ACTION_REMOVE_ALL_DOWNLOADS:
                downloader.receiveRemoveAllDownloads();
                break;
            case ACTION_PAUSE_DOWNLOADS:
                downloader.receivePauseDownloads();
                break;
            case ACTION_SET_REQUIREMENTS:
                Requirements requirements = intent.getParcelableExtra(KEY_REQUIREMENTS);
                if (requirements != null) {
                    downloader.receiveSetRequirements(requirements);
                }
                break;
            case ACTION_SET_STOP_REASON:
                // The stop reason command is keyed by the same episode extra as a single removal.
                Integer stopEpisodeId = parseId(intent.getStringExtra(KEY_EPISODE_ID));
                if (stopEpisodeId != null) {
                    downloader.receiveStopDownload(stopEpisodeId, intent.getIntExtra(KEY_STOP_REASON, Download.STOP_REASON_NONE));
                }
                break;
            default:
                Log.e(TAG, "Ignored unrecognized action: " + action);
                break;
        }

        // START_STICKY asks the system to recreate the service after its process is killed; the
        // null intent that can follow is handled above.
        return START_STICKY;
    }

    @Nullable
    private static Integer parseId(@Nullable String id) {
        try {
            // Integer.valueOf accepts a leading sign, so "-5" gives -5, while "", "12a" or an
            // overflowing value such as "99999999999" throws and ends as null.
            return id != null ? Integer.valueOf(id) : null;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid id : " + id);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy.");
        // Marked stopped before detaching, which undoes the attachService call from onCreate.
        isStopped = true;
        downloader.detachService(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only through intents.
        return null;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void notifyDownload(WakaDownloadData downloadData) {
        notificationHelper.showSingleDownloadNotification(this, downloadData);
    }

    public void notifyOngoingDownloads(WakaDownloadData[] downloads) {
        // The paused flag is read on every call, so the notification shows the downloader's state
        // at that moment.
        notificationHelper.showServiceNotification(this, downloads, downloader.isPaused());
    }

    /**
     * Leaves the foreground and stops; called by WakaDownloader once both managers are idle.
     */
    public void shutdown() {
        Log.d(TAG, "shutdown.");
        isStopped = true;
        // stopForeground(true) also removes the service notification before stopSelf ends the
        // service.
        stopForeground(true);
        stopSelf();
    }
}
