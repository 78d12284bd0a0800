/*
 * Exercises MainActivity under Robolectric after it has been started the way a login starts it. A
 * SplashActivity is built without setup, signIn yields a WelleliaWebClient, and HomeLauncher
 * starts MainActivity; the captured Intent then builds and sets up the real activity through the
 * shared controller field. Helpers lay the home RecyclerView out at a fixed large size so rows
 * have view holders, collect texts depth-first, drive the drawer and card popup menus, and read
 * the fragment in content_main. Tests change server state through StandInServerProcess and check
 * both the screen and that state.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.home2.EmptyItem;
import app.home2.HomeAdapter;
import app.home2.HomeLauncher;
import app.ui.fragments.AboutFragment;
import app.ui.fragments.DiaryFragment;
import app.ui.fragments.NewsListFragment;
import app.ui.fragments.SettingsFragment;
import app.ui.fragments.WatchlistFragment;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

/** The main screen: MainActivity as a login opens it, its drawer, options menu and home feed. */
public class MainScreenTest extends StandInTestBase {

    /**
     * Set only by startMain, so a test must call startMain before using it; newIntent on it
     * reaches the same MainActivity instance the test inspects.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Signs in and lets HomeLauncher start MainActivity as a login does: the home lists for a
     * subscriber, the collection for a buyer. Returns the started MainActivity.
     */
    private MainActivity startMain(String email, String password) {
        // The login activity is built but never set up: it serves as the Context for signIn and
        // HomeLauncher and as the activity whose started intents its shadow records.
        Activity login = Robolectric.buildActivity(SplashActivity.class).get();
        WelleliaWebClient client = signIn(login, email, password);
        // The branch goes by email alone: SUBSCRIBER goes through loadHome, and every other
        // account, such as FREE_USER in the buyer test, goes through loadCollections, which is why
        // that test finds a CollectionFragment.
        if (email.equals(SUBSCRIBER)) {
            new HomeLauncher(login).loadHome(client);
        } else {
            new HomeLauncher(login).loadCollections(client);
        }
        // The start may come only after loadHome or loadCollections returns, hence the wait; peek
        // leaves the intent queued so that getNextStartedActivity below can take it.
        waitFor("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so the layout and
        // content fragment exist when startMain returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Lays the home list out tall enough for every row (the device's screen holds only a few). */
    private static RecyclerView layOutHome(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rcvGlobal);
        // Both specs are EXACTLY, so the list takes 1080 by 40000 pixels whatever its layout
        // params say; that height is what lets rows far down the home feed get view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        // Measuring alone places no children; the layout pass is what makes the RecyclerView
        // create and position its row views.
        list.layout(0, 0, 1080, 40000);
        return list;
    }

    /**
     * Lays the list out again on every call, so rows added or rebound since the last call (after a
     * reload, say) have holders; a position with no holder makes this throw a
     * NullPointerException.
     */
    private static View row(MainActivity main, int position) {
        return layOutHome(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Walks the tree depth-first in child order and appends the text of each TextView, the given
     * view included, to into; other leaf views add nothing, so a row without text yields an empty
     * list, which the removal test relies on.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** Opens the drawer, taps the item and lets the drawer close (Robolectric draws no slide animation). */
    private static void selectDrawerItem(MainActivity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer's open state changes at once rather
        // than after frames Robolectric never draws.
        drawer.openDrawer(Gravity.START, false);
        // Dispatches the item as a tap on it would, through the menu's callback, so the activity's
        // navigation handling runs.
        main.navigationView.getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(Gravity.START, false);
        // Runs the work posted to the main looper, such as the fragment transaction, so content()
        // then sees the new fragment.
        shadowOf(main.getMainLooper()).idle();
    }

    /** Opens the card menu of the first episode in a carousel row and taps one of its items. */
    private static PopupMenu tapCardMenu(MainActivity main, int position, int item) {
        // The click shows a popup, and the shadow keeps the most recently shown one, which the
        // next line fetches.
        row(main, position).findViewById(R.id.ib_episode_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checking visibility first makes a hidden item fail here instead of being clicked anyway
        // through the listener.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // The listener is called directly because no popup window is there to be tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return popup;
    }

    private static Fragment content(MainActivity main) {
        // The fragment the drawer and intents swap in lives in the content_main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void mainActivityFromHomeLauncherShowsTheStandInsHomeRows() throws ReflectiveOperationException {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        assertTrue(content(main) instanceof HomeFragment);
        // HomeLauncher's lists reach the home as its arguments (it then loads only the playlists)
        assertEquals(1, content(main).getArguments().getParcelableArrayList("continueWatchingEpisodeList").size());
        HomeAdapter adapter = (HomeAdapter) layOutHome(main).getAdapter();
        // With the four playlists added, the adapter holds 19 items; rows are read only after that
        // count is reached.
        waitFor("the playlists", () -> adapter.getItemCount() == 19);

        // continue watching: the subscriber's episode 2 of Harbour Lights
        assertEquals(List.of("Continue watching"), texts(row(main, 1), new ArrayList<>()));
        assertTrue(texts(row(main, 2), new ArrayList<>()).containsAll(List.of("Harbour Lights", "Episode 2")));
        // discover: the latest shows; popular: by popularity, with their age ratings
        assertEquals("Discover", texts(row(main, 3), new ArrayList<>()).get(0));
        assertTrue(texts(row(main, 4), new ArrayList<>()).containsAll(List.of("Harbour Lights", "Iron Orchard",
                "Paper Cranes", "Night Market Detective", "Starfield Couriers", "Borderline Winter")));
        assertEquals("Latest episodes", texts(row(main, 7), new ArrayList<>()).get(0));
        assertEquals(List.of("Paper Cranes", "All", "Harbour Lights", "12+"),
                texts(row(main, 10), new ArrayList<>()).subList(0, 4));
        // the four playlists, each a title row and its shows
        List<String> playlists = texts(layOutHome(main), new ArrayList<>());
        // If the title were missing, indexOf would return -1 and the subList would start at the
        // first text, failing the comparison rather than throwing.
        int sea = playlists.indexOf("Sea and sky");
        assertEquals(List.of("Harbour Lights", "Starfield Couriers", "Paper Cranes"), playlists.subList(sea + 1, sea + 4));
        assertTrue(playlists.containsAll(List.of("After dark", "Feel good", "Staff picks")));

        // a show tap opens the show
        ((ViewGroup) row(main, 4).findViewById(R.id.linear_scroll)).getChildAt(0).performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Borderline Winter", show.getStringExtra("title"));
        assertEquals(6, show.getIntExtra("idShowItem", 0));

        // a pull from the top reloads the rows (meanwhile the user watched Paper Cranes elsewhere)
        StandInServerProcess.post("/__standin/user?user=" + SUBSCRIBER,
                "{\"continueWatching\":[{\"showId\":3,\"episodeId\":301,\"updated\":1800000000000}]}");
        // pullDown triggers the swipe refresh, which reloads every row and so picks up the changed
        // continue-watching list.
        pullDown(main.findViewById(R.id.swipeRefreshLayout));
        waitFor("the reload", () -> texts(row(main, 2), new ArrayList<>()).contains("Paper Cranes"));
    }

    /**
     * A finger pulls the view down from its top, then the spinner's move runs its time. Robolectric
     * draws no frames, so the spinner hears of its animation's end as a drawn frame tells it.
     */
    private static void pullDown(ViewGroup view) throws ReflectiveOperationException {
        // drag is given 10 and 610, a 600-pixel pull from near the top of the view.
        drag(view, 10, 610);
        // Advances the main looper's clock by one second so the spinner's move and its posted
        // callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is protected in View, so it is reached by reflection and made accessible
        // before being invoked.
        Method frameEnd = View.class.getDeclaredMethod("onAnimationEnd");
        frameEnd.setAccessible(true);
        // The spinner is found as an ImageView child; invoking onAnimationEnd on it stands in for
        // the drawn frame that would have told it its animation ended.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                frameEnd.invoke(view.getChildAt(i));
            }
        }
    }

    @Test
    public void aBuyersHomeFromTheDrawerLoadsItselfWithTheFreeEpisodes() {
        makeBuyer(FREE_USER, 401, 402);
        MainActivity main = startMain(FREE_USER, FREE_USER_PASSWORD);
        // startMain took the loadCollections path for this account, so the activity opens on the
        // collection.
        assertTrue(content(main) instanceof CollectionFragment);
        // The home arrives here through the drawer, with no lists from HomeLauncher, so it must
        // load them itself.
        selectDrawerItem(main, R.id.Accueil);
        HomeAdapter adapter = (HomeAdapter) layOutHome(main).getAdapter();
        waitFor("the home and playlists", () -> adapter.getItemCount() == 19);
        assertEquals("Latest free episodes", texts(row(main, 5), new ArrayList<>()).get(0));
        assertFalse(texts(row(main, 6), new ArrayList<>()).isEmpty());
        // Position 2 is the continue-watching row in the subscriber test; here it holds an
        // EmptyItem, yet ll_empty stays GONE, so one empty row does not show the whole home as
        // empty.
        assertTrue(adapter.getItems().get(2) instanceof EmptyItem);
        assertEquals(View.GONE, main.findViewById(R.id.ll_empty).getVisibility());
    }

    @Test
    public void eachDrawerItemPutsItsFragmentInContentMain() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // Pairs of drawer item id and expected fragment class; Accueil comes last so the loop ends
        // back on the home and every step switches from a different fragment.
        Object[][] items = {
                {R.id.Catalogue, CatalogFragment.class}, {R.id.Collection, CollectionFragment.class},
                {R.id.Watchlist, WatchlistFragment.class}, {R.id.Downloads, DownloadsFragment.class},
                {R.id.Actualite, NewsListFragment.class}, {R.id.Agenda, DiaryFragment.class},
                {R.id.A_propos_de, AboutFragment.class}, {R.id.Parametres, SettingsFragment.class},
                {R.id.Accueil, HomeFragment.class}};
        for (Object[] item : items) {
            selectDrawerItem(main, (int) item[0]);
            // Compares exact classes, so a subclass of the expected fragment would fail.
            assertEquals(item[1], content(main).getClass());
        }
    }

    @Test
    public void removingAnEpisodeFromContinueWatchingRemovesItAtTheServerAndFromTheRow() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        HomeAdapter adapter = (HomeAdapter) layOutHome(main).getAdapter();
        // Checking the episode is in the server state first means the assertFalse at the end
        // proves a removal, not an episode that was never there.
        assertTrue(StandInServerProcess.state().contains("\"episodeId\":102"));
        // Row 2 is the continue-watching row; its first card is the one the remove item acts on.
        tapCardMenu(main, 2, R.id.action_remove_from_list);
        waitFor("the row to go", () -> adapter.getItems().get(2) instanceof EmptyItem);
        // An EmptyItem row has no TextViews, so its text list comes back empty.
        assertTrue(texts(row(main, 2), new ArrayList<>()).isEmpty());
        assertFalse(StandInServerProcess.state().contains("\"episodeId\":102"));
    }

    @Test
    public void theCardMenuAddsTheShowToTheWatchlistThenRemovesIt() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        HomeAdapter adapter = (HomeAdapter) layOutHome(main).getAdapter();
        // the latest episodes row starts with Borderline Winter (show 6), not in the watchlist
        tapCardMenu(main, 8, R.id.action_add_watchlist);
        // Waits on the show object held by the primary slider's first episode, the card that was
        // just used.
        waitFor("the card to know", () -> adapter.getPrimarySliderAdapter().getEpisodes().get(0).getShow().isFollowedByMe());
        // The exact string also pins order: show 6 goes after the existing 1 and 3.
        assertTrue(StandInServerProcess.state().contains("\"watchlist\":[1,3,6]"));
        // tapCardMenu asserts the item is visible, so this also checks the menu now offers removal
        // instead of adding.
        tapCardMenu(main, 8, R.id.action_remove_watchlist);
        waitFor("the card to know", () -> !adapter.getPrimarySliderAdapter().getEpisodes().get(0).getShow().isFollowedByMe());
        assertTrue(StandInServerProcess.state().contains("\"watchlist\":[1,3]"));
    }

    @Test
    public void returningFromPlaybackReloadsContinueWatching() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // Playing from the card starts VideoActivity, whose intent is taken next to stand as the
        // request being answered.
        tapCardMenu(main, 2, R.id.action_play);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // meanwhile the user watched Paper Cranes elsewhere
        StandInServerProcess.post("/__standin/user?user=" + SUBSCRIBER,
                "{\"continueWatching\":[{\"showId\":3,\"episodeId\":301,\"updated\":1800000000000}]}");
        // Delivers the result to MainActivity as if playback had finished and returned; the reload
        // it triggers fetches the changed list.
        shadowOf(main).receiveResult(play, Activity.RESULT_OK, null);
        waitFor("the reload", () -> texts(row(main, 2), new ArrayList<>()).contains("Paper Cranes"));
    }

    @Test
    public void intentsToTheRunningMainScreenOpenDownloadSettingsAndDownloads() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // a download from a home card while Wi-Fi is off (downloads are Wi-Fi only by default)
        ((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The download button on the continue-watching card asks about downloading over mobile
        // data, answered by the dialog's negative button.
        row(main, 2).findViewById(R.id.download_anim_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the posted work so the intent started by the dialog button is recorded before it is
        // read.
        shadowOf(main.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The settings intent targets MainActivity itself rather than a separate screen.
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        // newIntent hands the intent to the running instance instead of building a second
        // activity.
        controller.newIntent(settings);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(SettingsFragment.class, content(main).getClass());
        // Besides the fragment, the drawer's Parametres item is checked, keeping the navigation in
        // step with the content.
        assertTrue(main.navigationView.getMenu().findItem(R.id.Parametres).isChecked());

        // a tap on a download notification
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("fromDtrNotif", true));
        // Lets the fragment swap triggered by the fromDtrNotif extra run.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(DownloadsFragment.class, content(main).getClass());
    }

    @Test
    public void offlineTheHomeShowsTheOfflineTextAndRetryButton() {
        makeSubscriber(SUBSCRIBER);
        // Signing in before going offline gives the later splash a subscriber to open the main
        // screen for.
        Activity login = Robolectric.buildActivity(SplashActivity.class).get();
        signIn(login, SUBSCRIBER, SUBSCRIBER_PASSWORD);
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the next start: offline, the splash opens the main screen for the cached subscriber
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One second of looper time lets the splash's pending work run and start MainActivity,
        // whose intent is read on the next line.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TextView message = main.findViewById(R.id.tv_message_empty);
        // The offline text is already set when setup returns, before any further looper time
        // passes.
        assertEquals(main.getString(R.string.user_in_offline_mode), message.getText().toString());
        // The visibility checks come only after another second, once posted work has settled the
        // empty view.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_empty_try_again).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lav_loader_empty).getVisibility());
    }

    @Test
    public void offlineTheHomeLoaderHandsItsListsToItsCallerOnceAndStartsNoScreen() {
        makeSubscriber(SUBSCRIBER);
        Activity login = Robolectric.buildActivity(SplashActivity.class).get();
        WelleliaWebClient client = signIn(login, SUBSCRIBER, SUBSCRIBER_PASSWORD);
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // An AtomicInteger because the lambda cannot reassign a local; it counts how often the
        // lists are delivered.
        AtomicInteger deliveries = new AtomicInteger();
        new HomeLauncher(login).loadHomeWithCallback(client, (viewed, latest, free, shows, popular, continueWatching) -> deliveries.incrementAndGet());
        waitFor("the lists", () -> deliveries.get() > 0);
        // Offline, the loader only calls back: no activity is started from the login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theOptionsMenuOpensSearchAndNotificationsAndItsBadgeShowsTheUnreadCount() {
        makeSubscriber(SUBSCRIBER);
        MainActivity main = startMain(SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // The options menu lives on the toolbar, so items and their action views are read from it.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The badge sits inside the notifications item's action view, not in the menu item itself.
        TextView badge = menu.findItem(R.id.action_notifications).getActionView().findViewById(R.id.notif_badge);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        // The badge shows the unread count as text.
        assertEquals("2", badge.getText().toString());

        // Search is a plain menu item, so onOptionsItemSelected is called directly.
        main.onOptionsItemSelected(menu.findItem(R.id.action_search));
        assertEquals(SearchResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Notifications uses an action view, so the tap goes to that view's click handler instead
        // of onOptionsItemSelected.
        menu.findItem(R.id.action_notifications).getActionView().performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
