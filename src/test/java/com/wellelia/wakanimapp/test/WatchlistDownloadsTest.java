/*
 * Exercises the watchlist grid, clear and DRM downloads, their notifications, deletion, licence
 * renewal and statistics kept offline, against the server and a download service driven by hand.
 * Robolectric does not run started services, so runServices hands each start command to a single
 * WakaDownloadService controller. waitServing calls runServices on every poll while advancing the
 * main looper's clock. setNetwork switches Wi-Fi on or off for the connectivity shadow, the app's
 * network callbacks, its broadcast receivers and the JVM's HTTPS proxy together, and every test
 * begins on Wi-Fi. Downloads are checked through WakaDownloader's singleton, the files the app
 * writes and the notifications tagged WakaDLNM.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.wellelia.wakanimapp.common.models.EpisodeStats;
import com.wellelia.wakanimapp.test.downloads.WakaDownloadService;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.downloads.notify.DownloadNotificationHelper;
import data.UserRepository;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

public class WatchlistDownloadsTest extends StandInTestBase {

    private Application app;
    /**
     * Created by runServices on the first start command and reused for later ones, so the service
     * keeps its state for the rest of the test. JUnit makes a new test instance per test, so each
     * test starts with none.
     */
    private ServiceController<WakaDownloadService> service;

    @Before
    public void onWifi() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts on validated, unmetered Wi-Fi, which the download code expects before
        // it starts work.
        setNetwork(true);
    }

    @After
    public void socketsBack() {
        // Removing the proxy host sends HTTPS straight to its destination again, which undoes the
        // offline setting of setNetwork(false).
        System.clearProperty("https.proxyHost");
    }

    /**
     * Wi-Fi up and validated (or no network), told to the listeners the way the system tells them;
     * without network the JVM's HTTPS goes to a closed port (localhost, the stand-in's test controls, aside).
     */
    private void setNetwork(boolean up) {
        if (up) {
            socketsBack();
        } else {
            // Nothing listens on port 1, so every HTTPS connection through this proxy fails as it
            // would offline.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "1");
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo when up, and none when down, for code that reads the
        // active network info.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // Capabilities are set only when up; when down there is no active network to attach
            // them to.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        // Each callback the app registered hears the change, so code that listens for network
        // changes reacts as it would on a phone.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (up) {
                cb.onAvailable(cm.getActiveNetwork());
                cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
            } else {
                cb.onLost(cm.getActiveNetwork());
            }
        }
        // The legacy connectivity broadcast reaches receivers that watch it rather than callbacks.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Hands the started service commands to the one download service, as the system does. */
    private void runServices() {
        Intent i;
        // Drains every start command queued since the last call, and skips those for other
        // services.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(WakaDownloadService.class.getName())) {
                continue;
            }
            if (service == null) {
                // The controller is created from the first intent only; later intents go to the
                // same instance, as the system keeps one running service.
                service = Robolectric.buildService(WakaDownloadService.class, i).create();
            }
            // Runs onStartCommand with flags 0 and start id 1 for the intent.
            service.withIntent(i).startCommand(0, 1);
        }
    }

    /** Waits as StandInTestBase.waitFor does, letting the main looper's clock run and the services work. */
    private void waitServing(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            runServices();
            // Advancing the clock by 100 ms each poll lets delayed posts and timed work on the
            // main looper run, and plain idling would not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Signs in, opens the main screen and picks a drawer entry, as the user does. */
    private MainActivity openFromDrawer(MainActivity main, int itemId) {
        // With no main screen given, this signs in and builds one. Otherwise the given screen is
        // reused, so its fragments and state carry over.
        if (main == null) {
            signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(itemId));
        main.replaceContentFragment(); // what the drawer's close (an animation) runs
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private GridView watchlist(MainActivity main) {
        GridView grid = main.findViewById(R.id.gridView);
        // Once items have arrived the grid is laid out, so its tiles exist as child views and
        // findViewWithTag can reach them.
        waitServing("the watchlist", () -> grid.getAdapter().getCount() > 0);
        return layout(grid);
    }

    private static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The entry must be visible before it is clicked, so a menu that hides it fails here
        // instead of acting.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Starts the download of the watchlist's first tile (episode 102, clear) and waits until it is complete. */
    private WakaDownloadData downloadFirstTile(MainActivity main) {
        GridView grid = watchlist(main);
        // The tile's download view starts the download through the service, which waitServing
        // drives.
        grid.findViewWithTag("watchlist-item-0").findViewById(R.id.download_anim_view).performClick();
        waitServing("the download to complete", () -> {
            WakaDownloadData d = WakaDownloader.getInstance().getDownloadData(102);
            // 3 is ExoPlayer's Download.STATE_COMPLETED. isApiCallDone must also be true, meaning
            // the completion report to the server has finished.
            return d != null && d.downloadState == 3 && Boolean.TRUE.equals(d.isApiCallDone);
        });
        return WakaDownloader.getInstance().getDownloadData(102);
    }

    @Test
    public void watchlistListsTheShowsAndRemovesOneAtTheServer() {
        MainActivity main = openFromDrawer(null, R.id.Watchlist);
        GridView grid = watchlist(main);
        // The seeded watchlist has two shows.
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.findViewWithTag("watchlist-item-0");
        assertEquals("Harbour Lights", ((TextView) first.findViewById(R.id.tv_episodeTitle)).getText().toString());
        // the episode's text tag shows, though it has no icon tag
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_tags).getVisibility());

        // The tile's actions view opens the popup menu that pick() then uses.
        first.findViewById(R.id.ll_actions_menu).performClick();
        pick(R.id.action_remove_watchlist);
        waitServing("the removal", () -> grid.getAdapter().getCount() == 1);
        // Spaces are removed so the check holds whatever the server's JSON spacing, and only show
        // 3 remains in the list.
        assertTrue(StandInServerProcess.state().replace(" ", "").contains("\"watchlist\":[3]"));
    }

    @Test
    public void clearStreamDownloadCompletesShowsInDownloadsAndIsReportedAndPlaysOffline() {
        // Downloading is allowed for a subscriber, so the user is made one first.
        makeSubscriber(SUBSCRIBER);
        MainActivity main = openFromDrawer(null, R.id.Watchlist);
        WakaDownloadData d = downloadFirstTile(main);
        assertTrue(d.downloadedBytes > 0);
        // The episode's image and its subtitle file are saved next to the media.
        assertTrue(app.getFileStreamPath("episode-102.png").exists());
        assertTrue(app.getFileStreamPath("102.vtt").exists());
        // The server has a record for episode 102, which comes from the completion report.
        assertTrue(StandInServerProcess.state().contains("\"episodeId\":102"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The completed download's notification uses the episode id as its notification id under
        // the tag WakaDLNM.
        assertNotNull(shadowOf(nm).getNotification("WakaDLNM", 102));

        // a second completed child under the same summary (id 2); the summary goes with the last one swiped away
        d.episodeId = 103;
        // The same data object with episode id 103 posts a second completed child. The id is then
        // set back to 102 so later checks use the real download.
        new DownloadNotificationHelper(app).showSingleDownloadNotification(app, d);
        d.episodeId = 102;
        swipeAway(nm, 103);
        // The summary, id 2, stays while one child under it is left.
        assertNotNull(shadowOf(nm).getNotification("WakaDLNM", 2));
        swipeAway(nm, 102);
        assertEquals(0, nm.getActiveNotifications().length);
        // a failed child goes under its own summary (id 3), which goes with it
        d.downloadState = Download.STATE_FAILED;
        // With the state set to failed, the helper posts under the failed summary. The state is
        // restored at once so later steps see a completed download.
        new DownloadNotificationHelper(app).showSingleDownloadNotification(app, d);
        d.downloadState = Download.STATE_COMPLETED;
        assertNotNull(shadowOf(nm).getNotification("WakaDLNM", 3));
        swipeAway(nm, 102);
        assertEquals(0, nm.getActiveNotifications().length);

        // offline, the episode's row starts the player, which plays the download from its cache to the end
        ListView episodes = openDownloadedEpisodes(main);
        // The network goes off only after the lists are open, so the player must play from the
        // cache.
        setNetwork(false);
        // Row 1 is the episode, because row 0 is the season header.
        episodes.performItemClick(episodes.getChildAt(1), 1, 0);
        // The player is built from the intent the row's click started.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The player finishes its activity at the end of the episode, which happens only if
        // playback from the cache works.
        waitServing("the end of the episode", video::isFinishing);
    }

    /** What the shade does when the user swipes a notification away: removes it, then sends its delete intent. */
    private static void swipeAway(NotificationManager nm, int id) {
        // The notification is read before cancel, because the shadow no longer returns it after
        // cancel.
        Notification n = shadowOf(nm).getNotification("WakaDLNM", id);
        nm.cancel("WakaDLNM", id);
        try {
            n.deleteIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Idling lets the delete intent's receiver run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads screen, then the show's row: the show's downloaded episodes (row 1; row 0 is the season). */
    private ListView openDownloadedEpisodes(MainActivity main) {
        openFromDrawer(main, R.id.Downloads);
        // The first layout gives the list a size; the second, after the data arrives, creates the
        // row views.
        ListView shows = layout(main.findViewById(R.id.lv_downloads));
        waitServing("the downloaded show", () -> shows.getAdapter() != null && shows.getAdapter().getCount() == 1);
        layout(shows);
        // Tapping the show's row replaces the screen with the episodes fragment, which
        // episodesScreen waits for.
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        return episodesScreen(main);
    }

    private ListView episodesScreen(MainActivity main) {
        // The fragment with tag "DownloadsEpisode" must be added and have its view, or the list
        // cannot be found.
        waitServing("the episodes screen", () -> main.getSupportFragmentManager().findFragmentByTag("DownloadsEpisode") != null
                && main.getSupportFragmentManager().findFragmentByTag("DownloadsEpisode").getView() != null);
        ListView episodes = layout(main.getSupportFragmentManager().findFragmentByTag("DownloadsEpisode").getView().findViewById(R.id.lv_downloads));
        assertEquals(3, episodes.getAdapter().getCount()); // season header, the episode, the "more episodes" footer
        return episodes;
    }

    /** The licence stand-in was asked for the download's key and refused it (HTTP 403). */
    private static void assertRefusedByTheLicenceServer() {
        // The server records each licence request it turned down in the refusedLicences array of
        // its state.
        JsonArray refused = JsonParser.parseString(StandInServerProcess.state()).getAsJsonObject()
                .getAsJsonArray("refusedLicences");
        assertTrue(String.valueOf(refused), refused.size() > 0);
    }

    @Test
    public void drmDownloadIsRefusedByTheLicenceServerAndTheTileShowsTheError() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = openFromDrawer(null, R.id.Watchlist);
        // Tile 1 is the DRM episode, so its licence request is what is refused.
        View tile = watchlist(main).findViewWithTag("watchlist-item-1"); // Paper Cranes: episode 301, DRM
        tile.findViewById(R.id.download_anim_view).performClick();
        ImageView icon = tile.findViewById(R.id.iv_dtr);
        // The tile's icon becomes visible only when the download fails, and it must be the error
        // drawable.
        waitServing("the refusal", () -> icon.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The refused download keeps no entry, so nothing partly downloaded is left for episode
        // 301.
        assertNull(WakaDownloader.getInstance().getDownloadData(301));
        assertRefusedByTheLicenceServer();
    }

    @Test
    public void aPausedDownloadStaysPausedOnThePhoneWhenAnSdCardIsMounted() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = openFromDrawer(null, R.id.Watchlist);
        // Pausing everything first makes the new download wait in the queue instead of starting.
        WakaDownloader.getInstance().pauseAll(); // the downloads menu's "pause all"
        watchlist(main).findViewWithTag("watchlist-item-0").findViewById(R.id.download_anim_view).performClick();
        // The download is checked as queued before the SD card appears, so any later change comes
        // from the mount.
        waitServing("the queued download", () -> WakaDownloader.getInstance().getDownloadData(102) != null
                && WakaDownloader.getInstance().getDownloadData(102).downloadState == Download.STATE_QUEUED);

        // the SD card's store is built with its own index, so it takes up none of the phone's downloads
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mount broadcast carries the app's external files directory, as the system's would.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(app.getExternalFilesDir(null))));
        waitServing("the SD card's store", () -> WakaDownloader.getInstance().externalStorageReady);
        long until = System.currentTimeMillis() + 3000;
        // Three more seconds of serving give the mount time to resume or move the download, if it
        // were going to.
        waitServing("a while", () -> System.currentTimeMillis() > until);
        // The download is still queued, so the mount did not resume it or replace its entry.
        assertEquals(Download.STATE_QUEUED, WakaDownloader.getInstance().getDownloadData(102).downloadState);
    }

    @Test
    public void deletingADownloadRemovesItFromTheListAndTheStorage() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = openFromDrawer(null, R.id.Watchlist);
        WakaDownloadData d = downloadFirstTile(main);
        // The cache that holds this download's data is checked again after the delete.
        Cache cache = WakaDownloader.getInstance().getCacheFor(d);
        assertTrue(cache.getKeys().size() > 0);

        ListView episodes = openDownloadedEpisodes(main);
        // Row 1's icon opens the episode's download menu.
        layout(episodes).getChildAt(1).findViewById(R.id.iv_dtr).performClick();
        pick(R.id.dtr_action_delete_download);
        // The deletion is complete when both the data entry and its 102.dlinfo file are gone.
        waitServing("the removal", () -> WakaDownloader.getInstance().getDownloadData(102) == null
                && !app.getFileStreamPath("102.dlinfo").exists());
        // The cached media, the subtitles and every download entry are removed along with the
        // entry.
        assertTrue(cache.getKeys().isEmpty());
        assertTrue(!app.getFileStreamPath("102.vtt").exists());
        assertEquals(0, WakaDownloader.getInstance().getAllDownloads().length);
    }

    @Test
    public void renewingAnExpiredLicenceIsRefusedWithTheRetryMessage() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = openFromDrawer(null, R.id.Watchlist);
        WakaDownloadData d = downloadFirstTile(main);
        // What a protected download looks like once its licence has run out (the licence stand-in
        // never grants one): a Widevine stream, a time-limited licence acquired long ago.
        d.contentUri = d.contentUri.replace("/stream.mpd", "/stream-drm.mpd");
        d.licenseExpirationType = 2;
        d.licenseAcquisitionTime = 1000;
        d.licenseDuration = 3600;
        // These field values make the status read 2, the value the end of the test checks again to
        // show the renewal left it unchanged.
        assertEquals(2, d.getLicenseExpirationStatus());

        // the completed download's notification opens the show's downloaded episodes
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("WakaDLNM", 102);
        // The notification's saved content intent opens a main screen straight on the show's
        // downloaded episodes.
        MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class,
                shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        ListView episodes = episodesScreen(fromNotification);
        layout(episodes).getChildAt(1).findViewById(R.id.iv_dtr).performClick();
        pick(R.id.dtr_action_renew_licence);
        // The failure is reported in an AlertDialog, so the test waits until one is showing.
        waitServing("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the request-failure text.
        assertEquals(app.getString(R.string.dialog_request_fail_desc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertRefusedByTheLicenceServer();
        // The refused renewal leaves the download's licence status as it was.
        assertEquals(2, WakaDownloader.getInstance().getDownloadData(102).getLicenseExpirationStatus());
    }

    @Test
    public void statisticsKeptOfflineAreSentWhenTheNetworkReturns() throws InterruptedException {
        signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        UserRepository users = UserRepository.getInstance(app);
        EpisodeStats stats = new EpisodeStats();
        stats.showId = 2;
        stats.idEpisode = 201;
        // The stats describe 300 units watched out of 1440 for episode 201 of show 2.
        stats.playTime = 300;
        stats.duration = 1440;
        stats.totalPlayedTime = 300;
        // Going offline before the stats are added keeps them from being uploaded at once.
        setNetwork(false);
        users.addEpisodeStats(stats); // what the player keeps when its upload fails offline
        shadowOf(Looper.getMainLooper()).idle();
        // The repository now holds one pending entry.
        assertEquals(1, users.getEpisodeStats().size());

        // the network is back before the server can be reached: the upload fails and the stats stay
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Only the network info is changed, and the proxy stays on the closed port. The app sees a
        // connection but its upload fails.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what makes the app try the upload.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch failed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countDown runs only after
        // the upload task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown); // runs after the upload's request
        assertTrue(failed.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed upload the single entry is still kept.
        assertEquals(1, users.getEpisodeStats().size());

        // Real network is back, the callbacks and broadcast fire, and the upload is tried again.
        setNetwork(true);
        // A null or empty list both mean the stats were sent and dropped.
        waitServing("the upload", () -> users.getEpisodeStats() == null || users.getEpisodeStats().isEmpty());
        // The server now has a record for episode 201, the episode the kept stats described.
        assertTrue(StandInServerProcess.state().contains("\"episodeId\":201"));
    }
}
