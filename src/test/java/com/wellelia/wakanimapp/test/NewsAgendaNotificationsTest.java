/*
 * Drives the news, agenda, notification list, push message, About and FCM registration flows
 * through the real activities on Robolectric, against the server process that StandInTestBase
 * resets before each test. Most tests sign in, open MainActivity, pick a drawer entry through
 * openFromDrawer and read the fragment in the content container. The client's answers arrive on
 * the main looper, so every check on loaded data waits with waitFor. A started activity is read
 * from the shadow's queue and built from the captured intent, which follows a tap onto the next
 * screen. Server effects are checked by searching the JSON text that StandInServerProcess.state()
 * returns.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.MenuItem;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.wellelia.wakanimapp.test.notifications.FirebaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import adapters.DateHeaderItem;
import adapters.EpisodeListItem;
import adapters.ListItem;
import adapters.NewsItem;
import prefs.PrefKeys;
import standin.host.ShadowFirebaseMessaging;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

/** News, agenda, notifications, push messages and About, from the screens a user uses. */
public class NewsAgendaNotificationsTest extends StandInTestBase {

    /** The main screen after a sign-in, with the drawer entry navId chosen and its screen shown. */
    private static MainActivity openFromDrawer(int navId) {
        // The throwaway Activity only gives the client a context; signing in stores the tokens
        // that the MainActivity built next reads.
        signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = main.navigationView.getMenu().findItem(navId);
        main.onNavigationItemSelected(item);
        // Runs the fragment swap that the drawer's close animation would trigger, because
        // selecting the item alone only records the choice.
        main.replaceContentFragment();
        // Idling lets the fragment transaction commit, so content() finds the new fragment and its
        // view exists.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The fragment currently shown in the main screen's content container, which is the one the
     * last drawer choice put there.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void newsListShowsTheArticlesAndLoadsTheNextPageOnScroll() {
        // Builds a JSON array of ten extra articles with ids 100 to 109, each timestamped one
        // second after the one before. Older 0 therefore sorts last when the list is ordered
        // newest first.
        StringBuilder older = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            // Keeping i below 10 keeps the seconds field two digits, such as "00" and "09", so
            // every timestamp stays well formed.
            older.append(i == 0 ? "" : ",").append("{\"id\":").append(100 + i).append(",\"typeActu\":1,\"title\":\"Older ")
                    .append(i).append("\",\"date\":\"2020-01-01T00:00:0").append(i).append("\",\"article\":\"<p>x</p>\"}");
        }
        // Posting the articles before the screen opens means the first request already sees 14
        // articles: the 4 in the seed plus these 10.
        StandInServerProcess.post("/__standin/news", older.append("]").toString());
        MainActivity main = openFromDrawer(R.id.Actualite);
        ListView list = content(main).getView().findViewById(R.id.lv_news);
        // The first page holds 10 of the 14 articles, and the seed's newest article is at the top.
        waitFor("the first page", () -> items(list) == 10);
        assertEquals("Harbour Lights returns for a second season", ((NewsItem) list.getItemAtPosition(0)).getTitle());

        // Dragging from near the bottom to the top scrolls to the end of the list, which makes the
        // load-more footer ask for the next page.
        drag(list, list.getHeight() - 10, 10);
        // The second page adds the remaining 4 articles, so the count reaches 14. The oldest
        // posted article, Older 0, lands at index 13.
        waitFor("the second page", () -> items(list) == 14);
        assertEquals("Older 0", ((NewsItem) list.getItemAtPosition(13)).getTitle());

        // the third page is empty: the footer tells that there is no more
        TextView footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(in.srain.cube.R.id.cube_views_load_more_default_footer_text_view);
        // A third scroll asks for a page that comes back empty. The footer whose text view was
        // taken above then switches to the "no more" string.
        drag(list, list.getHeight() - 10, 10);
        waitFor("the end of the news", () -> main.getString(in.srain.cube.R.string.cube_views_load_more_loaded_no_more)
                .contentEquals(footer.getText()));
    }

    @Test
    public void anArticleOpensWithItsText() {
        MainActivity main = openFromDrawer(R.id.Actualite);
        ListView list = content(main).getView().findViewById(R.id.lv_news);
        // Without posted articles only the 4 seeded ones are listed.
        waitFor("the news", () -> items(list) == 4);
        // Clicking row 1 with position 1 and id 1 goes through the list's item click listener,
        // which starts the article screen with the chosen item in the intent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), open.getComponent().getClassName());

        // The article screen is built from the captured intent, so it loads the same article the
        // click chose.
        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, open).setup().get();
        String data = shadowOf((WebView) article.findViewById(R.id.wv_article)).getLastLoadData().data;
        // The WebView was given the page as Base64 data, so it is decoded back to UTF-8 HTML
        // before the title and body are searched.
        String page = new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Paper Cranes wins the audience award"));
        assertTrue(page, page.contains("<p>A thousand thanks to the viewers.</p>"));
    }

    @Test
    public void agendaGroupsEventsByDayAndARowOpensTheShow() {
        MainActivity main = openFromDrawer(R.id.Agenda);
        ListView list = content(main).getView().findViewById(R.id.lv_diary);
        // The agenda is checked once any row has arrived; the whole list is read just below.
        waitFor("the agenda", () -> items(list) > 0);
        // today (Glass Harbour), tomorrow (two), then three more days, each under its own day
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < items(list); i++) {
            // Each wrapped item is either a DateHeaderItem or an EpisodeListItem. The loop writes
            // headers as "|day:" and episodes as "id,", so the whole list becomes one string to
            // compare.
            ListItem item = (ListItem) list.getItemAtPosition(i);
            rows.append(item instanceof DateHeaderItem ? "|" + ((DateHeaderItem) item).getDay() + ":"
                    : ((EpisodeListItem) item).getEpisodeId() + ",");
        }
        // Day headers use the default locale's "d MMMM yyyy" form, so the expected headers are
        // built the same way from the current time plus whole days.
        SimpleDateFormat day = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        long now = System.currentTimeMillis();
        // The server's agenda spans today and the following days with no event four days out, so
        // that day has no header and the last group is five days ahead.
        assertEquals("|" + day.format(new Date(now)) + ":104,|" + day.format(new Date(now + 86400000L)) + ":501,113,|"
                + day.format(new Date(now + 2 * 86400000L)) + ":502,|" + day.format(new Date(now + 3 * 86400000L)) + ":302,|"
                + day.format(new Date(now + 5 * 86400000L)) + ":602,", rows.toString());

        // Position 3 counts the header rows: 0 is today's header, 1 is episode 104, 2 is
        // tomorrow's header and 3 is episode 501. That episode belongs to show 5.
        list.performItemClick(null, 3, 3);
        // The show screen starts after an asynchronous step, so the started activity is polled for
        // rather than read at once.
        waitFor("the show", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(5, show.getIntExtra("idShowItem", 0));
    }

    @Test
    public void theAgendaOfflineShowsTheMessageAndTryAgainLoadsIt() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The connected NetworkInfo is kept so it can be restored later, when the test goes back
        // online.
        NetworkInfo online = network.getActiveNetworkInfo();
        signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the home's answers first, so none of them lands offline while the agenda is shown
        waitFor("the home", () -> ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.rcvGlobal)).getAdapter().getItemCount() == 19);
        // Clearing the active network makes the app see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.Agenda));
        main.replaceContentFragment();
        // Advancing the main looper by a second lets the agenda fragment finish its offline check
        // and show its empty state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View diary = content(main).getView();
        assertEquals(main.getString(R.string.user_in_offline_mode), ((TextView) diary.findViewById(R.id.tv_message_empty)).getText().toString());
        assertEquals(View.VISIBLE, diary.findViewById(R.id.bt_empty_try_again).getVisibility());

        // The saved NetworkInfo is restored before the tap, so the retry finds a connection.
        shadowOf(network).setActiveNetworkInfo(online);
        diary.findViewById(R.id.bt_empty_try_again).performClick();
        ListView list = diary.findViewById(R.id.lv_diary);
        // Eleven rows are the agenda's 5 day headers plus its 6 episodes, all counted by items()
        // from the wrapped adapter.
        waitFor("the agenda", () -> items(list) == 11);
    }

    @Test
    public void removingANotificationDeletesItAtTheServerAndTheUnreadCountGoesDown() {
        MainActivity main = openFromDrawer(R.id.Accueil);
        // The badge is created only once the unread count arrives, so both its existence and its
        // "2" are waited for.
        waitFor("the unread count", () -> main.notificationBadge != null && "2".contentEquals(main.notificationBadge.getText()));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.Notifications));
        // Choosing Notifications in the drawer starts NotificationsActivity rather than swapping a
        // fragment, so the screen is built from the started intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        ListView list = screen.findViewById(R.id.lv_notifications);
        waitFor("the notifications", () -> items(list) == 3);

        // The icon on row 0, which shows notification n-1, opens that row's popup menu.
        list.getChildAt(0).findViewById(R.id.iv_notifaction).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the popup's listener directly has the same effect as a tap on the "remove"
        // entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.notifications_action_remove));
        waitFor("the removal", () -> items(list) == 2);
        // Only n-1 is gone from the server's state; n-2 must still be there, which shows the
        // removal targets a single id.
        assertFalse(StandInServerProcess.state().contains("\"n-1\""));
        assertTrue(StandInServerProcess.state().contains("\"n-2\""));
        // the read n-3 now sits in the row that showed the unread n-2, without its highlight
        assertNull(list.getChildAt(1).findViewById(R.id.layout_notifications).getBackground());

        // the list has been seen: back on the main screen the badge goes
        Robolectric.buildActivity(MainActivity.class).setup().get();
        // Asks the server again for the unread count on the first main screen. With the list seen,
        // the count is zero and the badge is hidden.
        main.refreshNotificationCount();
        waitFor("the new count", () -> main.notificationBadge.getVisibility() == View.GONE);
    }

    @Test
    public void openingANotificationMarksItReadAndOpensItsShowOrPlaysItsEpisode() {
        makeSubscriber(SUBSCRIBER);
        signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // Built without an intent, as a plain open of the list, after a fresh sign-in.
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_notifications);
        waitFor("the notifications", () -> items(list) == 3);
        // Row 2 links to a show, so the tap opens ShowDetailActivity for show 3 and finishes the
        // list screen.
        list.getChildAt(2).performClick();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(3, show.getIntExtra("idShowItem", 0));
        assertTrue(screen.isFinishing());

        // A second list screen is opened because the first has finished.
        NotificationsActivity again = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView rows = again.findViewById(R.id.lv_notifications);
        waitFor("the notifications", () -> items(rows) == 3);
        // Row 0 links to an episode. Marking it read at the server comes first, so the player's
        // start and the finish are waited for.
        rows.getChildAt(0).performClick();
        waitFor("the episode", () -> again.isFinishing());
        Intent play = shadowOf(again).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(103, play.getIntExtra("idEpisodeItem", 0));
        String state = StandInServerProcess.state();
        // The text from n-1's record up to its first closing brace holds that notification's
        // fields only, so "new":false is checked on n-1 and not on another record.
        String first = state.substring(state.indexOf("\"idn\":\"n-1\""));
        assertTrue(first, first.substring(0, first.indexOf('}')).contains("\"new\":false"));
    }

    @Test
    public void aPushDataMessagePostsANotificationWhoseTapOpensTheShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the channels first lets the service post on the "watchlist" channel, which is
        // checked below.
        FirebaseService.createNotificationChannels(app);
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // A data-only message carries the title, body, type, priority and link in its data map.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "New episode")
                .addData("body", "Paper Cranes is back").addData("type", "watchlist").addData("priority", "high")
                .addData("link", "videoportal://catalogue/show/3/paper-cranes").build());
        // The second data message has a different link and no priority, so that case is covered
        // too.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "Another show")
                .addData("body", "Night Market Detective is back").addData("type", "watchlist")
                .addData("link", "videoportal://catalogue/show/5/night-market-detective").build());
        // a notification message (no link) is posted too
        Bundle message = new Bundle();
        // The raw bundle uses FCM's "gcm.n." keys for a notification payload, so RemoteMessage
        // reads it as a notification message with a title and body and no link.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hello");
        message.putString("gcm.n.body", "A message without a link");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // All three messages post their own notification, so none of them replaced another.
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
        Notification posted = null;
        // Finds the first message's notification by its title, since the shadow's list order is
        // not relied on.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("New episode".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                posted = n;
            }
        }
        // The channel id comes from the message's "type" value.
        assertEquals("watchlist", posted.getChannelId());
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        assertEquals("New episode", posted.extras.getString(Notification.EXTRA_TITLE));

        // Sends the notification's content intent as a tap would. It targets DeepLinksActivity
        // with the link.
        posted.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinksActivity.class.getName(), tap.getComponent().getClassName());
        // Creating DeepLinksActivity is enough for it to parse the link and start the show screen
        // for id 3, the number in the link's path.
        DeepLinksActivity links = Robolectric.buildActivity(DeepLinksActivity.class, tap).create().get();
        Intent show = shadowOf(links).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(3, show.getIntExtra("idShowItem", 0));
    }

    @Test
    public void aboutsLiveSupportPostsTheDiagnostics() {
        MainActivity main = openFromDrawer(R.id.A_propos_de);
        View about = content(main).getView();
        // The About screen shows the version after a label, so only the ending is checked.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith(" 7.2.1"));
        // The live-support tap first registers a session at the server and shows the dialog once
        // that answer arrives.
        about.findViewById(R.id.tv_liveSupport).performClick();
        waitFor("the support dialog", () -> ShadowDialog.getLatestDialog() != null);
        String state = StandInServerProcess.state();
        // Everything from the supportSessions key onward is searched for the session's device type
        // and app version.
        String session = state.substring(state.indexOf("\"supportSessions\""));
        assertTrue(session, session.contains("\"dt\":\"Android\"") && session.contains("\"apv\":\"7.2.1\""));
        // The marker "sessionId":" is 13 characters long, so adding 13 lands on the id's first
        // character and adding 25 takes the 12 characters after the marker.
        String id = session.substring(session.indexOf("\"sessionId\":\"") + 13, session.indexOf("\"sessionId\":\"") + 25);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog gives the user the session's link, which ends with the same id the server
        // stored.
        assertTrue(message.getText().toString(), message.getText().toString().endsWith("/support/session/" + id));
    }

    @Test
    public void theFcmTokenIsRegisteredWithTheChannelsAsTagsAndUnregisteredOnSignOut() {
        // The channels must exist before registration, because their names are sent as the
        // device's tags.
        FirebaseService.createNotificationChannels(RuntimeEnvironment.getApplication());
        MainActivity main = openFromDrawer(R.id.Accueil);
        // Called directly so the test does not depend on when the app registers the token by
        // itself.
        main.webClient.registerFcmToken();
        waitFor("the registration", () -> StandInServerProcess.state().contains(ShadowFirebaseMessaging.TOKEN));
        String state = StandInServerProcess.state();
        // Only the text from the devices key onward is searched, so matches elsewhere in the state
        // do not count.
        String device = state.substring(state.indexOf("\"devices\""));
        assertTrue(device, device.contains("\"tags\":[") && device.contains("\"News\"") && device.contains("\"Watchlist\""));
        SharedPreferences prefs = main.getSharedPreferences(PrefKeys.PREFS_NAME, 0);
        // The installation id is written to the preferences asynchronously, so it is waited for
        // before it is compared.
        waitFor("the installation id", () -> !prefs.getString(PrefKeys.INSTALLATION_ID, "").isEmpty());
        assertTrue(device.contains(prefs.getString(PrefKeys.INSTALLATION_ID, "")));

        // The drawer's Deco entry signs out, which removes the token's device record at the
        // server.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.Deco));
        waitFor("the unregistration", () -> !StandInServerProcess.state().contains(ShadowFirebaseMessaging.TOKEN));
    }

    private static int items(ListView list) {
        // Counts only the wrapped adapter's items, so the load-more footer and any header views
        // are left out of the count.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }
}
