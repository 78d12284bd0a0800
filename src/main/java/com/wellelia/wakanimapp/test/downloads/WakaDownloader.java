/*
 * Runs the app's offline downloads through one process-wide instance. It owns a DownloadManager
 * and SimpleCache on internal storage, plus a second pair on removable storage when that is
 * mounted and writable. An episode-id keyed map of DownloadEntry objects joins each download's
 * metadata with its DownloadManager state. Public calls mostly post work to a private handler
 * thread or send intents to WakaDownloadService, which calls back into the receive methods; those
 * pick the manager by storageType (0 internal, 1 external). Both managers report to this class,
 * which copies state into WakaDownloadData, saves per-episode JSON files, informs
 * DownloadsListener objects and updates service notifications. While a download runs, a 1.5 second
 * timer repeats that sync.
 */
package com.wellelia.wakanimapp.test.downloads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.DtrDownloadCompletedModel;
import com.wellelia.wakanimapp.common.models.Subtitle;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.ui.fragments.BoolConstants;
import app.downloads.notify.DownloadsListener;
import app.downloads.notify.DownloadEntry;
import app.downloads.notify.DownloadEventListener;
import app.downloads.notify.DownloadNotificationHelper;
import app.downloads.notify.SerializableUtils;
import prefs.PrefKeys;

import wakanimapp.wakanimapp.R;

/**
 * Built lazily through InstanceHolder. getOrCreateInstance must have received a context before the
 * holder is first touched, because the constructor reads appContext.
 */
public class WakaDownloader implements DownloadManager.Listener {
   /**
    * Also used as the log tag by DownloadPrepareCallback and LicenseRenewCallback.
    */
   final static String tag = "WakaDL";
   /**
    * Holds only the application context, taken from the first non-null context passed to
    * getOrCreateInstance.
    */
   @SuppressLint("StaticFieldLeak")
   private static Context appContext = null;
   /**
    * Keyed by episode id, which equals the DownloadRequest id as a string. It is touched from the
    * handler thread, from manager callbacks and from the timer thread.
    */
   final ConcurrentHashMap<Integer, DownloadEntry> trackedDownloads;
   /**
    * Runs on GeneralHandlerThread. It serializes metadata and settings writes, subtitle downloads,
    * download starts and license renewals.
    */
   private final Handler handler;
   private String cacheDirName = "SimpleCache";
   private WakaDownloadSettings settings;
   private Cache internalCache;
   private Cache externalCache;
   private DownloadManager internalManager;
   private DownloadManager externalManager;
   /**
    * Copy-on-write iteration lets notifyDownloadsChanged loop over listeners while others are
    * being added or removed. Adding the same listener twice has no effect.
    */
   private CopyOnWriteArraySet<DownloadsListener> listeners;
   private DataSource.Factory dataSourceFactory;
   /**
    * Stays null below API 21, where PlatformScheduler is not created.
    */
   @Nullable
   private PlatformScheduler scheduler;
   /**
    * Set by attachService and cleared by detachService. While it is null, notifications fall back
    * to DownloadNotificationHelper or are skipped.
    */
   private WakaDownloadService service;
   private File internalDir;
   private File externalDir;
   /**
    * Latest requirements built here. They are also applied to an external manager created later by
    * initExternalStorage.
    */
   private Requirements requirements;
   /**
    * True only after an external cache and manager were created on a writable directory.
    * startNewDownload checks it for storageType 1.
    */
   public boolean externalStorageReady = false;
   private BroadcastReceiver storageReceiver;
   /**
    * Non-null while a periodic sync is scheduled. runIntervalTask cancels it and clears it when
    * nothing is downloading.
    */
   private Timer intervalTimer = null;
   /**
    * Keeps timer creation and timer runs from overlapping. Both sides use tryLock, so a busy lock
    * means the step is skipped, not waited for.
    */
   private Lock intervalLock = new ReentrantLock();

   /**
    * The order matters. The handler must exist before loadSettings, because saving settings posts
    * to it. Settings must be loaded before settings.paused is read. The managers must exist before
    * loadTrackedDownloads reads their index.
    */
   private WakaDownloader() {

      listeners = new CopyOnWriteArraySet<>();

      File mediaDownloadDir;

      // The internal cache lives in a SimpleCache folder under the app's private files directory.
      // A failed mkdir is only logged.
      if ((mediaDownloadDir = appContext.getFilesDir()) != null) {
         if (!(mediaDownloadDir = new File(mediaDownloadDir.getAbsolutePath() + "/" + cacheDirName)).exists()) {

            if (!mediaDownloadDir.mkdir()) {
               Log.e(tag, "Failed to create directory at storage path : " + mediaDownloadDir.getAbsolutePath());
            } else {
               Log.d(tag, "Internal storage path : " + mediaDownloadDir.getAbsolutePath());
            }

         } else {
            Log.d(tag, "Directory already exists at storage path : " + mediaDownloadDir.getAbsolutePath());

         }
      }

      this.internalDir = mediaDownloadDir;

      // These headers go with every HTTP request made through dataSourceFactory, including DRM,
      // manifest and segment requests.
      Map<String, String> headers = new HashMap<>();
      headers.put("X-Player", "2");
      headers.put(WelleliaWebClient.headerDeviceType, Build.MANUFACTURER);
      headers.put(WelleliaWebClient.headerAppVersion, "7.2.1");
      headers.put(WelleliaWebClient.headerDeviceVersion, Build.MODEL);
      // The software version is the release string followed by the name of the public
      // Build.VERSION_CODES field at index SDK_INT.
      headers.put(WelleliaWebClient.headerSoftwareVersion, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());

      dataSourceFactory =
        new DefaultHttpDataSource.Factory()
          .setUserAgent(Util.getUserAgent(appContext, Util.getUserAgent(appContext, appContext.getString(R.string.app_name))))
          .setDefaultRequestProperties(headers);

      ExoDatabaseProvider exoDatabaseProvider = new ExoDatabaseProvider(appContext);

      // With NoOpCacheEvictor the cache evicts nothing by itself; space is freed only when
      // downloads are removed.
      internalCache = new SimpleCache(mediaDownloadDir, new NoOpCacheEvictor(), exoDatabaseProvider);

      // Segments are fetched on the thread of the calling download task rather than a separate
      // pool.
      internalManager = new DownloadManager(appContext, exoDatabaseProvider, internalCache, dataSourceFactory,
        // The current thread
        Runnable::run);

      // Each manager allows up to 3 downloads in parallel and retries a failing download at least
      // 5 times before marking it failed.
      int MAX_SIMULTANEOUS_DOWNLOADS = 3;
      int MAX_RETRY_DOWNLOADS = 5;

      internalManager.setMaxParallelDownloads(MAX_SIMULTANEOUS_DOWNLOADS);
      internalManager.setMinRetryCount(MAX_RETRY_DOWNLOADS);

      // When the preference has never been written, the default is Wi-Fi only.
      requirements = buildRequirements(appContext.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PrefKeys.WIFI_ONLY, true));

      internalManager.setRequirements(requirements);

      internalManager.addListener(this);

      trackedDownloads = new ConcurrentHashMap<>();

      HandlerThread generalHandlerThread = new HandlerThread("GeneralHandlerThread");
      generalHandlerThread.start();
      handler = new Handler(generalHandlerThread.getLooper());

      loadSettings();

      // Initialize downloadTracker
      boolean resumeDownloads = loadTrackedDownloads(0);

      // Internal downloads resume at startup only if some were downloading or queued and the user
      // had not paused everything.
      if (!this.settings.paused && resumeDownloads) {
         startService();
      }

      registerStorageReceiver();

      // The scheduler uses job id 1. updateScheduler and detachService rely on it being present
      // from API 21.
      scheduler = Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(appContext, 1) : null;

   }

   /**
    * Probes writability by writing and deleting a small file in the directory.
    */
   private boolean isWritable(File directory) {

      try {
         File testFile = new File(directory, "file.test");
         try (FileOutputStream fos = new FileOutputStream(testFile)) {
            fos.write(Util.getUtf8Bytes("WriteTestContent"));
            fos.flush();
         }
         // The result is the outcome of the delete, so a file that was written but cannot be
         // removed also counts as not writable. Any exception gives false.
         return testFile.delete();
      } catch (Exception ignore) {
         return false;
      }
   }

   /**
    * Registered on the application context, so the receiver lives as long as the process.
    */
   private void registerStorageReceiver() {

      IntentFilter intentFilter;
      storageReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            Log.d(tag, "External storage state changed : " + ((intent != null) ? intent.getAction() : "Unknown"));
            handleStorageState(intent);
         }
      };
      intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
      intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
      intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      intentFilter.addAction(Intent.ACTION_MEDIA_NOFS); // No suitable filesystem.
      intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
      intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
      intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
      // Media broadcasts carry a file URI. Without this data scheme the filter would not match
      // them.
      intentFilter.addDataScheme("file");

      WelleliaAndroidApplication.appContext.registerReceiver(storageReceiver, intentFilter);

      // Initialize our state.
      handleStorageState(null);
   }

   /**
    * Each manager is released before its cache because the manager writes into that cache.
    * Exceptions are swallowed so teardown always reaches the field resets.
    */
   private void releaseCaches() {
      if (externalManager != null) {
         try {
            externalManager.release();
         } catch (Exception ignore) {
         }
         // A null external manager makes the receive methods log instead of acting, and
         // getCacheFor returns null for external data.
         externalManager = null;
      }

      if (externalCache != null) {
         try {
            externalCache.release();
         } catch (Exception ignore) {
         }
         externalCache = null;
      }

      externalDir = null;
   }

   /**
    * Each subtitle becomes a separate handler task. A malformed URL skips only that subtitle, and
    * subtitle failures never affect the stream download.
    */
   private void downloadSubtitles(WakaDownloadData wdd) {
      if (wdd.subtitles != null && wdd.subtitles.size() > 0) {
         for (Subtitle sub : wdd.subtitles) {
            try {
               String subUrlStr = sub.getUrl();
               URL url = new URL(subUrlStr);
               String fileName = fileNameFromUrl(url);
               // Files are named by the last path segment, so two subtitles whose URLs end the
               // same way share one file.
               handler.post(() -> downloadSubtitleFile(fileName, url, wdd, subUrlStr));
            } catch (MalformedURLException e) {
               Log.e(tag, "Failed to download subtitle for episodeId : " + wdd.episodeId + " - Malformed URL exception");
            }
         }
      }
   }

   /**
    * A value of -1 means not given, and the episode id takes priority over the show id. (-1, -1)
    * removes everything, (5, -1) removes episode 5, and (-1, 12) removes show 12.
    */
   private void sendRemoveDownloads(Integer episodeId, Integer showId) {

      String message;

      if (episodeId == -1 && showId == -1) {
         WakaDownloadService.sendRemoveAllDownloads(appContext);
         message = "sendRemoveAllDownloads...";
      } else if (episodeId != -1) {
         WakaDownloadService.sendRemoveDownload(appContext, episodeId.toString());
         message = "sendRemoveDownload for episodeId = " + episodeId.toString();
      } else {
         WakaDownloadService.sendRemoveShowDownloads(appContext, showId.toString());
         message = "sendRemoveShowDownload for showId = " + showId.toString();
      }

      Log.d(tag, message);
   }

   private DownloadHelper buildDownloadHelper(WakaDownloadData wakaDownloadData) {
      Uri uri = Uri.parse(wakaDownloadData.contentUri);
      int type = wakaDownloadData.getContentType();

      // Only DASH (0) and HLS (2) content is supported.
      if (type != 0 && type != 2) {
         // The exception propagates out of startDownload or renewLicense on the handler thread; no
         // callback is reported.
         throw new IllegalStateException("Unsupported type: " + type);
      }

      // The MIME type is set explicitly so DownloadHelper picks the DASH or HLS path without
      // guessing from the URI.
      String mime = type == 2 ? "application/x-mpegURL" : "application/dash+xml";

      MediaItem mediaItem = new MediaItem
        .Builder()
        .setMimeType(mime)
        .setUri(uri).build();

      // DefaultRenderersFactory supplies the renderer set that DownloadHelper maps tracks to;
      // DownloadPrepareCallback's overrides use those renderer indices.
      return DownloadHelper.forMediaItem(appContext, mediaItem, new DefaultRenderersFactory(appContext), dataSourceFactory);
   }

   private void saveSettingsAsync() {
      handler.post(this::saveSettings);
   }

   /**
    * True when no service is attached or the attached one reports it has stopped.
    */
   private boolean isServiceNotBusy() {
      return service == null || service.isStopped();
   }

   /**
    * Downloads the first period's DRM init data and an offline Widevine license, blocking on
    * network I/O. It stores the keyset id and the timing in wakaDownloadData but does not save it;
    * the callers do that.
    */
   @SuppressLint("ObsoleteSdkInt")
   final void acquireDrmLicense(WakaDownloadData wakaDownloadData, String token, String userId, String kid, String forge, DashManifest dashManifest) throws UnsupportedDrmException, DrmSession.DrmSessionException, IOException {

      String DRM_URL = "https://app-api.video-service.example/api/key/widevineapp?kid=" + kid;

      // Offline Widevine needs API 18. Older devices get an UnsupportedDrmException, which the
      // callers report as unsupported DRM.
      if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
         throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR);
      }

      // A null UUID is turned into an unsupported-scheme error before any network call.
      UUID drmSchemeUuid = Util.getDrmUuid("widevine");

      if (drmSchemeUuid == null) {
         throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
      }

      // The true argument forces this license URL over any license URL in the manifest. The cast
      // works because dataSourceFactory is a DefaultHttpDataSource.Factory.
      HttpMediaDrmCallback httpMediaDrmCallback = new HttpMediaDrmCallback(DRM_URL, true,
        (HttpDataSource.Factory) dataSourceFactory);

      // The token is passed in rather than read from the data, so a renewal can try a new token
      // before it is stored.
      httpMediaDrmCallback.setKeyRequestProperty("Authorization", token);
      httpMediaDrmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
      httpMediaDrmCallback.setKeyRequestProperty(WelleliaWebClient.headerDeviceType, Build.MANUFACTURER);
      httpMediaDrmCallback.setKeyRequestProperty(WelleliaWebClient.headerAppVersion, "7.2.1");
      httpMediaDrmCallback.setKeyRequestProperty(WelleliaWebClient.headerDeviceVersion, Build.MODEL);
      httpMediaDrmCallback.setKeyRequestProperty(WelleliaWebClient.headerSoftwareVersion, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
      httpMediaDrmCallback.setKeyRequestProperty(WelleliaWebClient.headerHTokenForge, forge);

      // WelleliaWebClient.forge combines userId, forge, kid and the fixed string into the value of
      // the headerHToken header.
      String h_token = WelleliaWebClient.forge(userId, forge, kid, "streamapp.android.test2");

      httpMediaDrmCallback.setKeyRequestProperty(WelleliaWebClient.headerHToken, h_token);

      // A single-session manager is enough because only one license is fetched per call.
      DefaultDrmSessionManager drmSessionManager =
        new DefaultDrmSessionManager.Builder()
          .setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
          .setMultiSession(false)
          .build(httpMediaDrmCallback);

      OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(drmSessionManager, new DrmSessionEventListener.EventDispatcher());

      try {

         // Only period 0 is inspected; multi-period content gets the license of its first period.
         Format format = DashUtil.loadFormatWithDrmInitData(dataSourceFactory.createDataSource(), dashManifest.getPeriod(0));

         // Clear content has no DRM init data: no license, licenseExpirationType stays 0.
         if (format == null || format.drmInitData == null) {
            // The helper is still released by the finally block on this early return.
            return;
         }

         Log.d(tag, "Downloading DRM License ...");
         // A failed request throws DrmSession.DrmSessionException out of the method. The finally
         // block still releases the helper, and none of the fields below are written.
         byte[] licenseKeysetId = offlineLicenseHelper.downloadLicense(format);
         // The pair holds the remaining license seconds first and the remaining playback seconds
         // second.
         Pair<Long, Long> licenseDurationPair = offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKeysetId);

         Long licenseDuration = licenseDurationPair.first;
         Long playBackDuration = licenseDurationPair.second;

         Log.d(tag, "License duration : " + licenseDuration);

         wakaDownloadData.offlineLicenseKeySetId = licenseKeysetId;
         // Stored in seconds: milliseconds since the epoch divided by 1000, so 1500 ms becomes 1
         // through integer division.
         wakaDownloadData.licenseAcquisitionTime = (new Date().getTime() / 1000L);
         wakaDownloadData.licenseDuration = licenseDuration;
         wakaDownloadData.playBackDuration = playBackDuration;

         // 1 = no expiration, 2 = time limited license
         if (licenseDuration == 0 && playBackDuration == 0) {
            // Durations of (86400, 172800) or (86400, 0) give 2; only (0, 0) gives 1.
            // renewDrmLicense accepts only type 2.
            wakaDownloadData.licenseExpirationType = 1;
         } else {
            wakaDownloadData.licenseExpirationType = 2;
         }

      } finally {
         // Releasing here frees the DRM session manager on every path, including failures and the
         // early return.
         offlineLicenseHelper.release();
      }
   }

   /**
    * Copies progress, stop reason and state from the entry's last Download. A freshly queued entry
    * from DownloadPrepareCallback has no Download yet, so it is left as is.
    */
   private void syncDownloadState(DownloadEntry wdd) {
      if (wdd.download != null) {
         Log.d(tag, "syncWDDWithDownload - state = " + stateName(wdd.download.state));
         wdd.data.downloadedBytes = wdd.download.getBytesDownloaded();
         wdd.data.downloadPercentage = wdd.download.getPercentDownloaded();
         wdd.data.downloadStopReason = wdd.download.stopReason;
         wdd.data.setDownloadState(wdd.download.state);
      }
   }

   /**
    * Runs when external storage goes away. External entries are marked 18, dropped from the map
    * and reported without a notification. Their metadata files are not touched, so
    * loadTrackedDownloads(1) can restore them after a remount.
    */
   private void removeStorageDownloads() {

      // Iterating a snapshot array lets entries be removed from the map inside the loop.
      DownloadEntry[] trackedDownloadList = trackedDownloads.values().toArray(new DownloadEntry[0]);

      for (DownloadEntry wdd : trackedDownloadList) {
         if (wdd.data.storageType == 1) {
            wdd.data.setDownloadState(18);
            trackedDownloads.remove(wdd.data.episodeId);
            notifyDownloadChanged(wdd.data, null, false);
         }
      }
   }

   /**
    * Maps DownloadManager states, plus the app's own state 18, to log labels; other values give
    * unknown.
    */
   public static String stateName(int state) {
      if (state == Download.STATE_COMPLETED)
         return "completed";
      if (state == Download.STATE_DOWNLOADING)
         return "downloading";
      if (state == Download.STATE_FAILED)
         return "failed";
      if (state == Download.STATE_QUEUED)
         return "queued";
      if (state == Download.STATE_REMOVING)
         return "removing";
      if (state == Download.STATE_STOPPED)
         return "stopped";
      if (state == Download.STATE_RESTARTING)
         return "restarting";
      // State 18 is set by this class when a download leaves the map; DownloadManager never
      // reports it.
      if (state == 18)
         return "waka.removed";
      return "unknown";
   }

   /**
    * For the path /subs/ep12.vtt this returns ep12.vtt. A path without a slash is returned whole.
    */
   private String fileNameFromUrl(URL url) {
      String path = url.getPath();

      if (path.contains("/")) {
         return path.substring(path.lastIndexOf("/") + 1);
      }

      return path;
   }

   /**
    * Accepts either a broadcast action or, when intent is null at startup, an Environment state
    * string. That is why mounted is tested in both forms.
    */
   private void handleStorageState(Intent intent) {
      // Do we have storage?

      String state;

      if (intent != null) {
         state = intent.getAction();
      } else {
         state = Environment.getExternalStorageState();
      }

      // Each mount broadcast rebuilds the external cache and manager, releasing any existing ones
      // first.
      if (Environment.MEDIA_MOUNTED.equals(state) || Intent.ACTION_MEDIA_MOUNTED.equals(state)) {
         // We can read and write the media
         Log.d(tag, "SD card is mounted and ready for use");
         initExternalStorage(false);

      } else {
         // Read-only media is treated like missing media: external downloads are dropped and the
         // external manager is released.
         externalStorageReady = false;

         if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            Log.d(tag, "SD card is mounted, but it is read only");

         } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            Log.d(tag, "SD card is unavailable");
         }

         // Entries are dropped before the managers are released, so no listener sees a tracked
         // download whose manager is gone.
         removeStorageDownloads();
         releaseCaches();
      }
   }

   /**
    * Returns null until some caller has passed a context to getOrCreateInstance.
    */
   public static WakaDownloader getInstance() {
      return getOrCreateInstance(null);
   }

   /**
    * Only handleWaitingForRequirementsChanged calls this, and only for the internal manager. It
    * schedules a restart of WakaDownloadService while requirements are unmet and cancels the job
    * once they are met.
    */
   private void updateScheduler(DownloadManager downloadManager) {

      Log.d(tag, "updateScheduler.");

      if (scheduler == null) {
         Log.d(tag, "updateScheduler - scheduler not found.");
         return;
      }

      String message;

      // The requirements scheduled are the internal manager's, even when the external manager is
      // also waiting.
      if (downloadManager.isWaitingForRequirements()) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(tag, "updateScheduler - waiting for requirements :  scheduling ...");
            String servicePackage = appContext.getPackageName();
            Requirements requirements = internalManager.getRequirements();
            // On success the job fires the RESTART action for this package once the requirements
            // hold.
            if (scheduler.schedule(requirements, servicePackage, "com.wellelia.wakanimapp.test.downloads.WakaDownloadService.RESTART")) {
               return;
            }
            message = "updateScheduler - Failed to schedule WakaDownloadService.ACTION_RESTART with requirements.";
         } else {
            message = "updateScheduler - cannot schedule, API < 21 does not support PlatformScheduler.";
         }
      } else {
         Log.d(tag, "updateScheduler - not waiting for requirements, cancelling scheduler ...");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Once requirements are met, a pending restart job is no longer needed.
            scheduler.cancel();
            return;
         } else {
            message = "updateScheduler - cannot cancel scheduler (that could not have started anyway), API < 21 does not support PlatformScheduler.";
         }
      }
      Log.e(tag, message);
   }

   /**
    * Only the first non-null context sets appContext; later contexts are ignored. With no context
    * ever given, this returns null and the singleton is not built.
    */
   public static WakaDownloader getOrCreateInstance(Context context) {
      if (context != null && appContext == null) {
         appContext = context.getApplicationContext();
      }

      // Fail if our context is missing
      if (appContext == null) {
         return null;
      }

      // Touching InstanceHolder builds the singleton once, on first access, through JVM class
      // initialization.
      return InstanceHolder.instance;
   }

   /**
    * Episode 42 maps to 42.dlinfo in the app's private files directory, whatever its storage type.
    */
   private String metadataFileName(Integer episodeId) {
      return episodeId + ".dlinfo";
   }

   /**
    * Any failure, such as a missing file or unreadable JSON, is logged and gives null.
    * loadTrackedDownloads then removes that download.
    */
   private WakaDownloadData readDownloadData(Integer episodeId, Integer storageType) {
      // Reads the stored metadata file of an episode.

      WakaDownloadData wakaDownloadData = null;

      // Reads the whole file into memory in 1 KB chunks before parsing.
      try (FileInputStream inputStream = appContext.openFileInput(metadataFileName(episodeId));

           ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
      ) {

         int nRead;

         byte[] data = new byte[1024];

         while ((nRead = inputStream.read(data)) != -1) {
            byteArrayOutputStream.write(data, 0, nRead);
         }

         wakaDownloadData = SerializableUtils.fromByteArrayJson(byteArrayOutputStream.toByteArray(), WakaDownloadData.class);

         Log.d(tag, "getWakaDownloadDataFromFile - read wakaDownloadData file for episodeId = " + episodeId);
      } catch (Exception e) {
         Log.e(tag, "getWakaDownloadDataFromFile - failed to read wakaDownloadData file for episodeId = " + episodeId + " - " + e.getMessage());
      }

      return wakaDownloadData;
   }

   /**
    * Every error is logged; the callback is optional.
    */
   final void reportError(DownloadEventListener callback, String message, WakaDownloadData wakaDownloadData) {

      Log.e(tag, "handleErrorCallback text message : " + message);

      if (callback != null) {
         callback.onDownloadEvent(message, wakaDownloadData);
      }
   }

   final void reportSuccess(DownloadEventListener callback, WakaDownloadData wakaDownloadData) {

      Log.d(tag, "handleSuccessCallback : " + wakaDownloadData.episodeId);

      if (callback != null) {
         callback.onDownloadUpdated(wakaDownloadData);
      }
   }

   /**
    * Called only from the timer while it holds intervalLock. Each manager's current downloads that
    * are tracked are synced, saved and sent to listeners in one batch per manager.
    */
   private void runIntervalTask() {
      DownloadManager[] managers = new DownloadManager[]{internalManager, externalManager};
      // Stays true unless some tracked download's last known state is downloading.
      boolean mustStop = true;

      for (DownloadManager manager : managers) {

         if (manager != null) {
            List<WakaDownloadData> wakaDownloadDataList = new LinkedList<>();
            List<Download> downloads = new LinkedList<>(manager.getCurrentDownloads());
            // Check each download to see if it has been updated, since we started last interval

            for (Download download : downloads) {
               if (download == null) {
                  continue;
               }

               // Request ids are episode ids, so this lookup mirrors the map key.
               DownloadEntry wdd = trackedDownloads.get(Integer.parseInt(download.request.id));

               if (wdd != null) {

                  syncDownloadState(wdd);

                  // Entries with no Download yet are left out of the batch and do not keep the
                  // timer alive.
                  if (wdd.download == null) {
                     continue;
                  }

                  if (wdd.download.state == Download.STATE_DOWNLOADING) {
                     mustStop = false;
                  }

                  saveDownloadData(wdd.data);
                  wakaDownloadDataList.add(wdd.data);

               } else {
                  Log.e(tag, "intervalTaskExecute - An existing download was not found in our tracked download list !");
               }

            }

            // A batch with several entries takes the ongoing-notification path in updateService.
            // An empty batch is logged and dropped by notifyDownloadsChanged.
            notifyDownloadsChanged(wakaDownloadDataList.toArray(new WakaDownloadData[0]), null, true);
         }
      }

      // Stop the timer if we have no active downloads to take care of.
      if (mustStop) {
         // Cancelling from inside the task stops further runs, and clearing the field lets
         // onDownloadChanged start a new timer later.
         this.intervalTimer.cancel();
         this.intervalTimer = null;
      }
   }

   /**
    * Runs on the handler thread. The subtitle tasks are posted to the same handler, so they run
    * after this method returns.
    */
   private void startDownload(WakaDownloadData wdd, Context context, DownloadEventListener callback) {

      downloadSubtitles(wdd);

      DownloadHelper downloadHelper = buildDownloadHelper(wdd);

      // Preparation continues in DownloadPrepareCallback, which queues the download or reports an
      // error.
      downloadHelper.prepare(new DownloadPrepareCallback(this, wdd, context, callback));
   }

   /**
    * Copies the subtitle into an app-private file in 8 KB chunks, replacing any file with that
    * name. Failures are only logged.
    */
   private static void downloadSubtitleFile(String fileName, URL url, WakaDownloadData wdd, String subUrlStr) {
      try (FileOutputStream output = appContext.openFileOutput(fileName, Context.MODE_PRIVATE)) {

         try (InputStream inputStream = url.openConnection().getInputStream()) {

            byte[] data = new byte[8192];
            int count;

            // The loop ends when read returns -1 at end of stream.
            do {

               count = inputStream.read(data);

               if (count > 0) {
                  output.write(data, 0, count);
               }

            } while (count > 0);

         }

         output.flush();
         Log.d(tag, "Downloaded subtitle for episodeId : " + wdd.episodeId + " - " + fileName);
      } catch (Exception e) {
         Log.e(tag, "Failed to download subtitle for episodeId : " + wdd.episodeId + " - " + subUrlStr);
         Log.e(tag, " - " + e.getMessage());
      }
   }

   /**
    * Called with the result of the completion report posted in onDownloadChanged.
    */
   private void onDownloadCompletedReported(DownloadEntry wdd, WelleliaWebClient.ResultCode code, String body, String errorMessage) {

      // Only OK or NETWORK_NOCONTENT marks the report as done. Otherwise the flag stays false, and
      // the next completed change posts the report again.
      if (code == WelleliaWebClient.ResultCode.OK || code == WelleliaWebClient.ResultCode.NETWORK_NOCONTENT) {
         wdd.data.isApiCallDone = true;
      }

      saveDownloadData(wdd.data);
      notifyDownloadChanged(wdd.data, null, true);
   }

   /**
    * Runs on the handler thread, and the result arrives in LicenseRenewCallback.
    */
   private void renewLicense(WakaDownloadData wdd, String token, DownloadEventListener callback) {
      buildDownloadHelper(wdd).prepare(new LicenseRenewCallback(this, wdd, token, callback));
   }

   /**
    * Runs on the handler thread. State 18 deletes the metadata and subtitle files instead of
    * writing. Any other state is written only for episodes still in the map.
    */
   private void saveDownloadMetadata(WakaDownloadData wddData) {

      String filename = metadataFileName(wddData.episodeId);

      // This branch does not need a map entry, so onDownloadRemoved can drop the entry before
      // saving.
      if (wddData.downloadState == 18) {

         Log.d(tag, "saveDownloadMetadata - Removing main file.");
         if (!appContext.deleteFile(filename)) {
            Log.e(tag, "saveDownloadMetadata - Failed to remove file : " + filename);
         }

         // Subtitle files are found through getSubtitleFile, the same naming that
         // downloadSubtitleFile uses.
         if (wddData.subtitles != null && wddData.subtitles.size() > 0) {

            Log.d(tag, "saveDownloadMetadata - Removing subtitle files.");

            for (Subtitle subtitle : wddData.subtitles) {
               File file = getSubtitleFile(subtitle);
               try {
                  file.delete();
                  Log.d(tag, "saveDownloadMetadata - Removed subtitle file : " + file.getAbsolutePath());
               } catch (Exception e) {
                  Log.e(tag, "saveDownloadMetadata - Failed to remove subtitle file : " + file.getAbsolutePath());
               }
            }
         }


         return;
      }

      // Untracked episodes are not written; this keeps removed downloads from getting a fresh
      // metadata file.
      DownloadEntry wdd = trackedDownloads.get(wddData.episodeId);

      if (wdd != null) {

         // MODE_PRIVATE truncates the file, so each save replaces the whole JSON.
         try (FileOutputStream fos = appContext.openFileOutput(metadataFileName(wddData.episodeId), Context.MODE_PRIVATE)) {

            fos.write(SerializableUtils.toByteArrayJson(wddData));
            fos.flush();

            Log.d(tag, "saveDownloadMetadata - Saved file for episodeId = " + wddData.episodeId);
         } catch (Exception e) {
            Log.e(tag, "saveDownload - Failed save file for episodeId = " + wddData.episodeId);

            if (!BoolConstants.DEBUG) {
               FirebaseCrashlytics.getInstance().recordException(e);
            }
         }

      } else {
         Log.e(tag, "saveDownload - Failed to find download to save for episodeId = " + wddData.episodeId + " - download not found.");
      }
   }

   /**
    * Rewrites the whole settings file as JSON. Failures are only logged, and the in-memory
    * settings stay in effect.
    */
   private void saveSettings() {

      // The settings file lives in the app's private files directory.
      try (FileOutputStream fos = appContext.openFileOutput("WakaDownload.settings", Context.MODE_PRIVATE)) {
         byte[] data = SerializableUtils.toByteArrayJson(settings);
         fos.write(data);
         fos.flush();
      } catch (Exception e) {
         Log.e(tag, "Failed to save settings.", e);
      }

   }

   /**
    * Runs in the constructor. A missing file creates default settings and saves them. A file that
    * will not parse is replaced by defaults. Other I/O errors are only logged.
    */
   private void loadSettings() {

      try (FileInputStream inputStream = appContext.openFileInput("WakaDownload.settings");

           ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
      ) {

         int nRead;

         byte[] data = new byte[1024];

         while ((nRead = inputStream.read(data)) != -1) {
            byteArrayOutputStream.write(data, 0, nRead);
         }

         data = byteArrayOutputStream.toByteArray();

         try {
            settings = SerializableUtils.fromByteArrayJson(data, WakaDownloadSettings.class);
            if (settings != null) {
               // A successful parse is written straight back asynchronously.
               saveSettingsAsync();
            }
         } catch (Exception e) {
            settings = null;
         }

         if (settings == null) {

            try {
               settings = SerializableUtils.fromByteArrayJson(data, WakaDownloadSettings.class);
            } catch (Exception e) {
               settings = null;
            }

         }

         if (settings == null) {

            Log.e(tag, "Failed to load settings, create new settings ...");
            settings = new WakaDownloadSettings();
            saveSettingsAsync();
         }
      } catch (FileNotFoundException e) {
         // First run: defaults are created and saved, so later loads find the file.
         Log.d(tag, "Settings file not found.");
         settings = new WakaDownloadSettings();
         saveSettingsAsync();
      } catch (Exception e) {
         // This branch leaves settings as they were before the call.
         Log.e(tag, "Failed to load settings.", e);
      }
   }

   /**
    * Rebuilds the map from one manager's index; 0 selects internal, and any other value selects
    * external. The result is true when any restored download was downloading or queued, and false
    * on an index error.
    */
   private boolean loadTrackedDownloads(int storageType) {
      // Initialize the download DownloadTracker by getting the download from DownloadManager Cache.
      boolean sendResume = false;
      // For external storage this must run after initExternalStorage has created externalManager.
      DownloadManager downloadManager = storageType == 0 ? internalManager : externalManager;
      DownloadIndex downloadIndex = downloadManager.getDownloadIndex();

      try {
         DownloadCursor cursor = downloadIndex.getDownloads();

         try {

            while (cursor.moveToNext()) {

               Download download = cursor.getDownload();
               Integer episodeId = Integer.valueOf(download.request.id);
               WakaDownloadData wakaDownloadData = readDownloadData(episodeId, storageType);

               if (wakaDownloadData == null) {
                  Log.d(tag, "loadTrackedDownloads - Could not load WakaDownloadData : removing download for episodeId = " + download.request.id);
                  // A download with no readable metadata cannot be shown or played, so it is
                  // removed from the manager. The resulting onDownloadRemoved finds no entry and
                  // only logs.
                  downloadManager.removeDownload(download.request.id);
                  continue;

               } else {
                  Log.d(tag, "loadTrackedDownloads - Found download for episodeId = " + wakaDownloadData.episodeId);
               }

               DownloadEntry downloadEntry = new DownloadEntry(wakaDownloadData, download, download.request);
               trackedDownloads.put(episodeId, downloadEntry);
               // Example: states completed, queued, stopped give true, because of the queued one.
               sendResume = sendResume || (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED);
            }

         } catch (Throwable cursorThrowable) {
            // Closes the cursor on failure and keeps any close error as a suppressed exception,
            // the same way try-with-resources would.
            if (cursor != null) {
               try {
                  cursor.close();
               } catch (Throwable resourceThrowable) {
                  cursorThrowable.addSuppressed(resourceThrowable);
               }
            }

            throw cursorThrowable;
         }

         // Normal path: the cursor is closed once every row has been read.
         cursor.close();
      } catch (IOException e) {
         Log.e(tag, "loadTrackedDownloads - Failed to get all downloads.");
         e.printStackTrace();
         // An index read error leaves entries added before it in the map but reports nothing to
         // resume.
         return false;
      }

      return sendResume;
   }

   /**
    * True if any entry is downloading or restarting; queued entries do not count.
    */
   private static boolean hasActiveDownloads(WakaDownloadData[] wakaDownloadDataArray) {
      for (WakaDownloadData wdd : wakaDownloadDataArray) {
         if (wdd.downloadState == Download.STATE_DOWNLOADING || wdd.downloadState == Download.STATE_RESTARTING)
            return true;
      }
      return false;
   }

   /**
    * Wraps a single entry so that updateService can treat it as a single-download change.
    */
   final void notifyDownloadChanged(WakaDownloadData wakaDownloadData, @Nullable Throwable throwable, boolean hadNotification) {
      notifyDownloadsChanged(new WakaDownloadData[]{wakaDownloadData}, throwable, hadNotification);
   }

   /**
    * Tells every listener about a batch and, when hadNotification is true, updates the service and
    * notifications. An empty batch is logged and ignored.
    */
   private void notifyDownloadsChanged(WakaDownloadData[] wakaDownloadDataArray, @Nullable Throwable throwable, boolean hadNotification) {

      // Returning here also skips the service update.
      if (wakaDownloadDataArray.length == 0) {
         Log.e(tag, "notifyDownloadChanged - No download to process.");
         return;
      }

      StringBuilder episodeIdListBuilder = new StringBuilder();

      for (WakaDownloadData wakaDownloadData : wakaDownloadDataArray) {
         if (!episodeIdListBuilder.toString().equals("")) {
            episodeIdListBuilder.append(",");
         }
         episodeIdListBuilder.append(wakaDownloadData.episodeId);
      }

      Log.d(tag, "notifyDownloadChanged - episode Ids = " + episodeIdListBuilder.toString());

      // A listener that throws is logged, and the remaining listeners and the service update still
      // run.
      for (DownloadsListener listener : listeners) {
         try {
            listener.onResult(wakaDownloadDataArray, throwable);
         } catch (Exception caught) {
            Log.e(tag, "An error occurred in a listener.");
            caught.printStackTrace();
         }
      }

      // Calls made with false, such as removeStorageDownloads and LicenseRenewCallback, reach
      // listeners only.
      if (hadNotification) {
         updateService(wakaDownloadDataArray);
      }
   }

   /**
    * Starts the service when a batch has active downloads and no service is running. Then it shows
    * either one finished download or the ongoing list.
    */
   private void updateService(WakaDownloadData[] wakaDownloadDataArray) {

      // Starting the service here covers downloads that became active while no service was
      // attached.
      if (isServiceNotBusy() && hasActiveDownloads(wakaDownloadDataArray)) {
         // Downloads are active but the service is not running, so start it.

         Log.w(tag, "notifyDownloadChanged_handleService - Service wasn't running. Restarting...");
         WakaDownloadService.start(appContext);
      }

      // Only a one-element batch can count as finished. Two completed downloads in one batch take
      // the ongoing path.
      boolean isSingleFinished = wakaDownloadDataArray.length == 1 && (

        wakaDownloadDataArray[0].downloadState == Download.STATE_COMPLETED
          ||
          wakaDownloadDataArray[0].downloadState == Download.STATE_FAILED
          ||
          wakaDownloadDataArray[0].downloadState == Download.STATE_STOPPED
          ||
          wakaDownloadDataArray[0].downloadState == 18
        );

      if (isSingleFinished) {

         WakaDownloadData wakaDownloadData = wakaDownloadDataArray[0];

         if (service != null) {
            Log.d(tag, "notifyDownloadChanged_handleService - notify single download via service.");
            service.notifyDownload(wakaDownloadData);
         } else {
            Log.d(tag, "notifyDownloadChanged_handleService - notify single download via WakaDownload instance.");
            DownloadNotificationHelper downloadNotifier = new DownloadNotificationHelper(appContext);
            downloadNotifier.showSingleDownloadNotification(appContext, wakaDownloadData);
         }

         return;
      }

      // The ongoing list comes from the whole map (downloading, queued and stopped entries), not
      // from this batch.
      if (service != null) {

         Log.d(tag, "notifyDownloadChanged_handleService - notify ongoing downloads via service.");
         WakaDownloadData[] ongoingDownloads = getOngoingDownloads(true);
         service.notifyOngoingDownloads(ongoingDownloads);

      } else {
         Log.e(tag, "notifyDownloadChanged_handleService - Cannot find service to notify ongoing downloads : won't notify.");
      }
   }

   /**
    * Shuts the service down only when every existing manager is idle; a missing external manager
    * counts as idle.
    */
   private void stopServiceIfIdle(DownloadManager downloadManager) {
      if (areAllManagersIdle()) {
         if (service != null && !service.isStopped()) {
            Log.d(tag, "All download managers are idle, stopping service ...");
            service.shutdown();
         }
      }
   }

   private void handleInitialized(DownloadManager downloadManager) {

   }

   /**
    * Events from the external manager are ignored here, so the scheduler follows only the internal
    * manager.
    */
   private void handleWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {

      Log.d(tag, "onWaitingForRequirementsChanged_handleService.");

      // Comparing references picks out the internal manager instance.
      if (downloadManager != internalManager) {
         return;
      }

      // When requirements are met again, at least one existing manager has unpaused downloads, and
      // no service is running, one queued download on either manager is enough to start the
      // service.
      if (!waitingForRequirements && !areNoRequirementsWaiting() && isServiceNotBusy()) {

         List<Download> downloads = new LinkedList<>(internalManager.getCurrentDownloads());

         if (externalManager != null) {
            downloads.addAll(externalManager.getCurrentDownloads());
         }

         for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).state == Download.STATE_QUEUED) {
               WakaDownloadService.start(appContext);
               break;
            }
         }
      }

      updateScheduler(downloadManager);
   }

   /**
    * A null manager counts as idle, so with no external storage only the internal manager decides.
    */
   private boolean areAllManagersIdle() {

      if (internalManager != null && !internalManager.isIdle()) {
         return false;
      }
      if (externalManager != null && !externalManager.isIdle()) {
         return false;
      }

      return true;
   }

   /**
    * True only when every existing manager has its downloads paused. A null external manager is
    * skipped.
    */
   private boolean areNoRequirementsWaiting() {

      if (internalManager != null && !internalManager.getDownloadsPaused()) {
         return false;
      }
      if (externalManager != null && !externalManager.getDownloadsPaused()) {
         return false;
      }

      return true;
   }

   /**
    * NETWORK is always required. Wi-Fi only adds NETWORK_UNMETERED, so true gives NETWORK |
    * NETWORK_UNMETERED.
    */
   private Requirements buildRequirements(boolean isOnlyWifi) {

      Requirements requirement;
      int requirements = Requirements.NETWORK;

      if (isOnlyWifi) {
         requirements |= Requirements.NETWORK_UNMETERED;
      }

      requirement = new Requirements(requirements);

      return requirement;
   }

   public void removeAllDownloads() {
      sendRemoveDownloads(-1, -1);
   }

   /**
    * Clears the paused flag first, so a paused state is lifted even when the request is then
    * rejected.
    */
   public void startNewDownload(Context context, WakaDownloadData wakaDownloadData, @Nullable DownloadEventListener callback) {

      settings.paused = false;
      saveSettingsAsync();

      // Only tracked episodes count as duplicates; an episode becomes tracked in
      // DownloadPrepareCallback after preparation.
      if (trackedDownloads.containsKey(wakaDownloadData.episodeId)) {
         reportError(callback, "Error, existing download found.", wakaDownloadData);
         return;
      }

      // External downloads need a ready external manager, otherwise receiveAddDownload would have
      // no manager to add to.
      if (wakaDownloadData.storageType == 1 && !externalStorageReady) {
         reportError(callback, "External storage unavailable.", wakaDownloadData);
         return;
      }

      // Subtitles, preparation and the rest of the start run on the handler thread, so the caller
      // returns at once.
      handler.post(() -> startDownload(wakaDownloadData, context, callback));
   }

   public void removeDownloadsForShow(Integer showId) {
      sendRemoveDownloads(-1, showId);
   }

   /**
    * The argument must be the attached service; anything else fails the checkState with
    * IllegalStateException.
    */
   void detachService(WakaDownloadService service) {

      Log.d(tag, "detachService.");

      Assertions.checkState(this.service == service);
      this.service = null;

      // The restart job is cancelled only when the internal manager is not waiting for
      // requirements, so a pending restart survives the service going away.
      if (scheduler != null && !internalManager.isWaitingForRequirements()) {
         Log.d(tag, "detachService - cancelling scheduler.");

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduler.cancel();
         } else {
            Log.e(tag, "detachService - cannot cancel scheduler (that could not have started anyway), API < 21 does not support PlatformScheduler.");
         }
      }
   }

   public void removeDownloadForEpisode(Integer episodeId) {
      sendRemoveDownloads(episodeId, -1);
   }

   /**
    * Returns the tracked object itself, so changes made by the caller show up in later saves and
    * notifications.
    */
   public WakaDownloadData getDownloadData(Integer episodeId) {

      if (trackedDownloads == null || !trackedDownloads.containsKey(episodeId)) {
         return null;
      }

      DownloadEntry downloadEntry = trackedDownloads.get(episodeId);

      if (downloadEntry != null) {
         Log.d(tag, "Download found for episodeId = " + episodeId.toString());
         return downloadEntry.data;
      } else {
         Log.e(tag, "Download not found for episodeId = " + episodeId.toString());
         return null;
      }

   }

   public void removeListener(DownloadsListener listener) {
      this.listeners.remove(listener);
   }

   /**
    * Returns null for an unknown storage type, or for external data while the external cache is
    * released.
    */
   public Cache getCacheFor(WakaDownloadData wakaDownloadData) {

      Cache cache = null;

      if (wakaDownloadData.storageType == 0) {
         cache = internalCache;
      } else if (wakaDownloadData.storageType == 1) {
         cache = externalCache;
      }

      return cache;
   }

   /**
    * Only type 2, a time-limited license, can be renewed. Type 0 (no license) and type 1 are
    * reported as errors.
    */
   public void renewDrmLicense(WakaDownloadData wakaDownloadData, String token, DownloadEventListener callback) {

      if (wakaDownloadData.licenseExpirationType == 2) {
         handler.post(() -> renewLicense(wakaDownloadData, token, callback));
      } else {
         reportError(callback, "Can not renew drm license : license expiration type is NONE or INFINITE.", wakaDownloadData);
      }

   }

   /**
    * Clears the paused flag and sends the stored request again. receiveAddDownload re-adds it to
    * the manager for its storage type.
    */
   public void retryDownloadStream(WakaDownloadData wakaDownloadData) {

      settings.paused = false;
      saveSettingsAsync();

      DownloadEntry download = trackedDownloads.get(wakaDownloadData.episodeId);

      if (download != null) {
         Log.d(tag, "retryDownloadStream - for episodeId = " + wakaDownloadData.episodeId);
         // The request kept in the entry holds the track selection made at preparation, so a retry
         // fetches the same tracks.
         WakaDownloadService.sendAddDownload(appContext, download.request);
      } else {
         Log.e(tag, "retryDownloadStream - failed for episodeId = " + wakaDownloadData.episodeId + ", failed to find download.");
      }
   }

   /**
    * Returns the request's stream keys, the track selection pinned at preparation, or null for an
    * untracked episode.
    */
   public List<StreamKey> getStreamKeys(WakaDownloadData wakaDownloadData) {

      if (trackedDownloads == null || !trackedDownloads.containsKey(wakaDownloadData.episodeId)) {
         return null;
      }

      DownloadEntry download = trackedDownloads.get(wakaDownloadData.episodeId);

      if (download != null) {
         Log.d(tag, "StreamKeys found for episodeId = " + wakaDownloadData.episodeId);
         return download.request.streamKeys;
      } else {
         Log.e(tag, "Download not found for episodeId = " + wakaDownloadData.episodeId);
         return null;
      }
   }

   /**
    * The object is read when the task runs, so changes made before then are included in the write.
    */
   public void saveDownloadData(WakaDownloadData wakaDownloadData) {
      handler.post(() -> saveDownloadMetadata(wakaDownloadData));
   }

   public WakaDownloadData[] getAllDownloads() {
      return getDownloads(-1, false);
   }

   public WakaDownloadData[] getDownloadsForShow(Integer showId) {
      return getDownloads(showId, false);
   }

   /**
    * A showId of -1 means every show. activeOnly keeps downloading, queued and stopped entries.
    */
   public WakaDownloadData[] getDownloads(Integer showId, boolean activeOnly) {

      List<WakaDownloadData> wakaDownloadDataList = new LinkedList<>();

      if (trackedDownloads != null) {

         DownloadEntry[] wakaDownloadDataArray = trackedDownloads.values().toArray(new DownloadEntry[0]);

         for (DownloadEntry download : wakaDownloadDataArray) {

            // Example: showId 12 with activeOnly false returns each tracked entry of show 12,
            // whatever its state.
            boolean isDesiredShow = showId == -1 || download.data.showId == showId;

            if (isDesiredShow) {
               // Completed, failed and state-18 entries are left out when activeOnly is set.
               boolean isDesiredState = !activeOnly
                 ||
                 (
                   download.data.downloadState == Download.STATE_DOWNLOADING
                     || download.data.downloadState == Download.STATE_QUEUED
                     || download.data.downloadState == Download.STATE_STOPPED
                 );

               if (isDesiredState) {
                  wakaDownloadDataList.add(download.data);
               }
            }

         }

      }

      Log.d(tag, "Retrieve " + wakaDownloadDataList.size() + " downloads for showId = " + showId.toString());
      return wakaDownloadDataList.toArray(new WakaDownloadData[0]);
   }

   /**
    * Stores the new requirements for a future external manager and sends them to the service,
    * which applies them to both managers through receiveSetRequirements.
    */
   public void setWifiOnly(boolean isOnlyWifi) {
      requirements = buildRequirements(isOnlyWifi);
      WakaDownloadService.sendSetRequirements(appContext, requirements);
   }

   public WakaDownloadData[] getOngoingDownloads(boolean activeOnly) {
      return getDownloads(-1, activeOnly);
   }

   /**
    * Resumes downloads through the service and persists the unpaused state.
    */
   public void startService() {
      WakaDownloadService.sendResumeDownloads(appContext);
      settings.paused = false;
      saveSettingsAsync();
   }

   public File getExternalDir() {
      return externalDir;
   }

   public File getInternalDir() {
      return internalDir;
   }

   /**
    * Uses the same last-path-segment naming as downloadSubtitleFile, so it finds the stored file.
    * It returns null for a malformed URL.
    */
   public File getSubtitleFile(Subtitle subtitle) {

      try {
         String subUrlStr = subtitle.getUrl();
         URL url = new URL(subUrlStr);
         String fileName = fileNameFromUrl(url);
         // The file may not exist if the subtitle download failed.
         return appContext.getFileStreamPath(fileName);

      } catch (MalformedURLException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Builds the external cache and manager on the first non-emulated external files directory and
    * restores its tracked downloads. externalStorageReady is true only if this completes.
    */
   public void initExternalStorage(boolean forceReload) {

      // Reset first, so readers see external storage as unavailable while it is rebuilt or if
      // setup fails.
      externalStorageReady = false;

      if (externalDir != null) {
         Log.d(tag, "External storage already initialized. Cleaning existing entities before generating new ones ...");
         releaseCaches();
      }

      // Entries may be null for volumes that are currently unavailable; the null check below skips
      // them.
      File[] externalStorageDirs = appContext.getExternalFilesDirs(null);

      if (externalStorageDirs != null && externalStorageDirs.length > 0) {
         // Use the first storage that is not emulated
         for (File path : externalStorageDirs) {
            if (path != null) {
               if (!path.getAbsolutePath().contains("emulated")) {
                  externalDir = path;
                  break;
               }
            }
         }
      }

      Log.d(tag, "External storage path : " + (externalDir == null ? "null" : externalDir.getAbsolutePath()));

      if (externalDir != null) {

         // A directory that is found but not writable stays in externalDir, while
         // externalStorageReady stays false.
         if (isWritable(externalDir)) {

            // The same database file as the internal one, so the download index gets its own table.
            ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(appContext);

            externalCache = new SimpleCache(externalDir, new NoOpCacheEvictor(), databaseProvider);

            // The download index table named External keeps these rows apart from the internal
            // manager's index.
            externalManager = new DownloadManager(appContext, new DefaultDownloadIndex(databaseProvider, "External"),
              new DefaultDownloaderFactory(new CacheDataSource.Factory().setCache(externalCache).setUpstreamDataSourceFactory(dataSourceFactory),
              // The current thread
              Runnable::run));

            int MAX_SIMULTANEOUS_DOWNLOADS = 3;
            int MAX_RETRY_DOWNLOADS = 5;

            externalManager.setMaxParallelDownloads(MAX_SIMULTANEOUS_DOWNLOADS);
            externalManager.setMinRetryCount(MAX_RETRY_DOWNLOADS);

            externalManager.setRequirements(requirements);

            externalManager.addListener(this);

            // Set before loadTrackedDownloads so callers that check readiness during the reload
            // already see the external manager.
            externalStorageReady = true;

            // Restored external downloads resume only if the user had not paused everything.
            boolean resumeDownloads = loadTrackedDownloads(1);

            if (!this.settings.paused && resumeDownloads) {
               startService();
            }

         } else {
            Log.e(tag, "Unable to write to external storage path : " + externalDir.getAbsolutePath());
         }

      }
   }

   /*
    * DownloadManager listener
    * */

   @Override
   public void onInitialized(DownloadManager downloadManager) {
      Log.d(tag, "onInitialized");
      handleInitialized(downloadManager);
   }

   @Override
   public void onDownloadChanged(DownloadManager downloadManager, Download download, @Nullable Exception downloadException) {

      String message;

      if (download.state == Download.STATE_DOWNLOADING) {
         // Log only. With download.getBytesDownloaded() = 52428800 and download.getPercentDownloaded() = 25 this gives 52428800 * 100
         // / 25 / 1048576 = 200; a getPercentDownloaded() of 0 or less is replaced by 1.
         int estimatedFinalSize = (int) (download.getBytesDownloaded() * 100 / (download.getPercentDownloaded() > 0 ? download.getPercentDownloaded() : 1) / 1048576f);
         message = " - " + download.getPercentDownloaded() + " % - ~" + download.getBytesDownloaded() / 1048576L + "MB - estimated ~" + estimatedFinalSize + "MB";
      } else {
         message = "";
      }

      Log.d(tag, "onDownloadChanged - episodeId = " + download.request.id + " - state = " + stateName(download.state) + message);

      if (downloadException != null) {
         Log.e(tag, String.valueOf(downloadException.getLocalizedMessage()));
      }

      try {
         // A non-numeric request id throws NumberFormatException, which the catch below logs.
         int id = Integer.parseInt((download.request.id));
         DownloadEntry wdd = trackedDownloads.get(id);

         if (wdd != null) {

            // The entry keeps the latest Download and request; syncDownloadState and
            // runIntervalTask read them.
            wdd.download = download;
            wdd.request = download.request;
            syncDownloadState(wdd);

            // Checks if there is a timer running if the temp file download states are running
            // to prevent multiple timers running at once
            if (download.state == Download.STATE_DOWNLOADING && intervalTimer == null && intervalLock.tryLock()) {
               // The field is checked again under the lock, so two racing callbacks cannot both
               // create a timer.
               try {
                  if (this.intervalTimer == null) {

                     this.intervalTimer = new Timer();
                     // The first run comes 1500 ms after scheduling, then every 1500 ms.
                     long milliSec = 1500L;

                     this.intervalTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                           // only run callback if we successfully locked the lock.
                           if (intervalLock.tryLock()) {
                              try {
                                 runIntervalTask();
                              } finally {
                                 intervalLock.unlock();
                              }
                           }
                        }
                     }, milliSec, milliSec);
                  }
               } catch (Exception e) {
                  Log.e(tag, "An error occured while trying to launch the interval.");
                  e.printStackTrace();
               } finally {
                  intervalLock.unlock();
               }
            }

            // only report completed download if success has not already been reported.
            if (download.state == Download.STATE_COMPLETED && !wdd.data.isApiCallDone) {

               // Only a completed download whose report has not yet succeeded reaches this call.
               WelleliaWebClient welleliaWebClient = new WelleliaWebClient(appContext, true);

               DtrDownloadCompletedModel model = new DtrDownloadCompletedModel();
               model.DeviceName = Build.MODEL;
               model.EpisodeId = wdd.data.episodeId;
               model.Quality = wdd.data.downloadQuality;
               model.TotalSize = wdd.data.downloadedBytes;

               // onDownloadCompletedReported does the save and notification for this change, so
               // the else branch is not needed here.
               welleliaWebClient.postDtrDownload(model, (code, body, errorMessage) -> onDownloadCompletedReported(wdd, code, body, errorMessage));

            } else {
               // Each other change is persisted and shown, with a notification update.
               saveDownloadData(wdd.data);
               notifyDownloadChanged(wdd.data, null, true);
            }

         } else {
            Log.e(tag, "onDownloadChanged - episodeId = " + download.request.id + " - could not find download.");
         }

      } catch (Exception e) {
         Log.e(tag, "onDownloadChanged - episodeId = " + download.request.id + " - " + e.getMessage());

         if (!BoolConstants.DEBUG) {
            FirebaseCrashlytics.getInstance().recordException(e);
         }
      }

   }

   /**
    * Drops the entry and marks it 18; saving with that state deletes its metadata and subtitle
    * files.
    */
   @Override
   public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
      Log.d(tag, "onDownloadRemoved - episodeId = " + download.request.id);

      DownloadEntry wdd = trackedDownloads.get(Integer.parseInt(download.request.id));

      if (wdd != null) {

         // Removed before saving because saveDownloadMetadata handles state 18 without a map
         // entry.
         trackedDownloads.remove(wdd.data.episodeId);

         // A single state-18 entry takes the single-download notification path in updateService.
         wdd.data.setDownloadState(18);
         saveDownloadData(wdd.data);

         notifyDownloadChanged(wdd.data, null, true);

      } else {
         Log.e(tag, "onDownloadRemoved - Could not find wddf to set to REMOVED.");
      }
   }

   /**
    * Fires per manager; the service stops only once both managers are idle.
    */
   @Override
   public void onIdle(DownloadManager downloadManager) {
      Log.d(tag, "onIdle.");
      stopServiceIfIdle(downloadManager);
   }

   @Override
   public void onDownloadsPausedChanged(DownloadManager downloadManager, boolean downloadsPaused) {
      Log.d(tag, "onDownloadsPausedChanged.");
   }

   @Override
   public void onWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {
      Log.d(tag, "onWaitingForRequirementsChanged.");
      handleWaitingForRequirementsChanged(downloadManager, waitingForRequirements);
   }

   @Override
   public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int requirementNotMetFlags) {
      Log.d(tag, "onRequirementsStateChanged.");
   }

   /**
    * False when settings failed to load.
    */
   public boolean isPaused() {
      return !(settings == null) && settings.paused;
   }

   public void pauseAll() {
      WakaDownloadService.sendPauseDownloads(appContext);

      settings.paused = true;
      saveSettingsAsync();
   }

   /**
    * Called by WakaDownloadService for an add intent. The download goes to the manager for the
    * episode's storage type. An untracked episode or a missing external manager is only logged.
    */
   void receiveAddDownload(DownloadRequest downloadRequest, int stopReason) {
      Log.d(tag, "receiveAddDownload for episodeId = " + downloadRequest.id);
      Integer episodeId = Integer.parseInt(downloadRequest.id);
      WakaDownloadData wakaDownloadData = getDownloadData(episodeId);
      String message; // Error message
      DownloadManager downloadManager;

      if (wakaDownloadData != null) {

         // Any storage type other than 0 is sent to the external manager.
         downloadManager = wakaDownloadData.storageType == 0 ? internalManager : externalManager;

         if (downloadManager != null) {

            downloadManager.addDownload(downloadRequest);
            return;
         }

         message = "receiveAddDownload for episodeId = " + episodeId + " - download manager unavailable.";
      } else {
         message = "receiveAddDownload for episodeId = " + episodeId + " - stored download not found.";
      }

      Log.e(tag, message);
   }

   /**
    * Pauses the internal manager and, if present, the external one; the paused flag in settings is
    * not changed here.
    */
   void receivePauseDownloads() {
      Log.d(tag, "receivePauseDownloads.");
      internalManager.pauseDownloads();

      if (externalManager != null) {
         externalManager.pauseDownloads();
      }
   }

   void receiveRemoveAllDownloads() {
      Log.d(tag, "receiveRemoveAllDownloads.");
      internalManager.removeAllDownloads();

      if (externalManager != null) {
         externalManager.removeAllDownloads();
      }
   }

   public void addListener(DownloadsListener callback) {
      this.listeners.add(callback);
   }

   void receiveRemoveDownload(int episodeId) {
      Log.d(tag, "receiveRemoveDownload for episodeId = " + episodeId);
      WakaDownloadData wakaDownloadData = getDownloadData(episodeId);
      String message; // Error message
      DownloadManager downloadManager;

      if (wakaDownloadData != null) {

         downloadManager = wakaDownloadData.storageType == 0 ? internalManager : externalManager;

         if (downloadManager != null) {

            downloadManager.removeDownload(String.valueOf(episodeId));
            return;
         }

         message = "receiveRemoveDownload for episodeId = " + episodeId + " - download manager unavailable.";

      } else {

         message = "receiveRemoveDownload for episodeId = " + episodeId + " - stored download not found.";
      }

      Log.e(tag, message);
   }

   /**
    * Removes each download of the show from its own manager. The entries leave the map later
    * through onDownloadRemoved.
    */
   void receiveRemoveShowDownloads(int showId) {

      Log.d(tag, "receiveRemoveShowDownloads for showId = " + showId);
      Collection<DownloadEntry> wakaDownloadFileCollection = trackedDownloads.values();
      DownloadEntry[] downloads = wakaDownloadFileCollection.toArray(new DownloadEntry[0]);

      for (DownloadEntry wdf : downloads) {

         if (wdf.data.showId == showId) {

            DownloadManager downloadManager = wdf.data.storageType == 0 ? internalManager : externalManager;

            if (downloadManager != null) {
               // Uses the request id stored in the entry, which is the episode id.
               downloadManager.removeDownload(wdf.request.id);
            } else {
               Log.e(tag, "receiveRemoveShowDownloads for showId = " + showId + " - Cannot remove download, download manager not found.");
            }
         }
      }
   }

   void receiveResumeDownloads() {
      Log.d(tag, "receiveResumeDownloads.");
      internalManager.resumeDownloads();

      if (externalManager != null) {
         externalManager.resumeDownloads();
      }
   }

   /**
    * Only one service can be attached; a second attach without a detach fails the checkState.
    */
   void attachService(WakaDownloadService service) {

      Log.d(tag, "attachService.");

      Assertions.checkState(this.service == null);
      this.service = service;

      if (!(internalManager != null) || !internalManager.isInitialized()) {
         if (externalManager != null) {
            externalManager.isIdle();
         }
      }
   }

   /**
    * Applies the requirements to the internal manager and, if present, the external one.
    */
   void receiveSetRequirements(Requirements downloadRequirements) {
      Log.d(tag, "receiveSetRequirements.");
      internalManager.setRequirements(downloadRequirements);

      if (externalManager != null) {
         externalManager.setRequirements(downloadRequirements);
      }
   }

   /**
    * Sets the stop reason on the episode's manager; in DownloadManager, 0 lets the download run
    * and any other value stops it.
    */
   void receiveStopDownload(int episodeId, int stopReason) {
      Log.d(tag, "receiveStopDownload for episodeId = " + episodeId);
      WakaDownloadData wakaDownloadData = getDownloadData(episodeId);
      String message; // Error message
      DownloadManager downloadManager;

      if (wakaDownloadData != null) {

         downloadManager = wakaDownloadData.storageType == 0 ? internalManager : externalManager;

         if (downloadManager != null) {
            downloadManager.setStopReason(String.valueOf(episodeId), stopReason);
            return;
         }

         message = "receiveStopDownload for episodeId = " + episodeId + " - download manager unavailable.";

      } else {

         message = "receiveStopDownload for episodeId = " + episodeId + " - stored download not found.";
      }

      Log.e(tag, message);
   }

   /**
    * Holder idiom: the instance is created on first access to this class, once, with the JVM
    * handling thread safety.
    */
   private static class InstanceHolder {

      static WakaDownloader instance = new WakaDownloader();
   }
}
