/*
 * Robolectric tests that drive the catalogue, search, collection and show detail screens against a
 * local test server process and check both the views and the server's recorded state. Each test
 * signs in first, builds the activities it needs, then advances the main looper until the server's
 * answers reach the views; await does this in 100 ms steps of device time. openFromDrawer repeats
 * the user's drawer navigation on a fresh MainActivity, and gridAdapter unwraps the
 * header-wrapping adapter so the shows can be read. watchlist and closeDialog let the tests
 * compare what the server holds, or what a dialog offers, with the outcome on screen.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicGenre;
import com.wellelia.wakanimapp.test.override.WakaMaterialBetterSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adapters.CatalogAdapter;
import adapters.GenreAdapter;
import adapters.ShowListAdapter;
import app.ui.fragments.ShowRatingDialogFragment;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

/**
 * The account constants and the signIn, waitFor, makeSubscriber, makeBuyer, layout and drag
 * helpers used below are inherited from the base class; the expected counts, names and ids are
 * what these tests assert about the server's data.
 */
public class CatalogueShowTest extends StandInTestBase {

    /** Signs in, opens the main screen and picks a drawer entry, as the user does. */
    private MainActivity openFromDrawer(String email, String password, int itemId) {
        // Signing in happens before MainActivity is built, so the main screen is created with the
        // session already in place; the bare Activity only serves as the context for the sign-in.
        signIn(Robolectric.buildActivity(Activity.class).get(), email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation puts the drawer straight into its open state, as it would be
        // when the user taps an entry.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The selection handler is called directly with the menu's item, rather than by tapping
        // the navigation view's row.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        // the close animation runs to its end (Robolectric draws no frames)
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling runs what the selection queued on the main thread, such as the fragment change,
        // before the caller looks for the screen's views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Lets the device's clock run (animations, delayed posts) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll first moves the device clock 100 ms and runs what became due, then checks
            // the condition, so delayed posts and animations make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static List<String> names(List<CatalogueShow> shows) {
        List<String> l = new ArrayList<>();
        for (CatalogueShow s : shows) {
            l.add(s.getName());
        }
        return l;
    }

    private static CatalogAdapter gridAdapter(View grid) {
        // A GridView with a header wraps its adapter in a WrapperListAdapter; the wrapped adapter
        // is returned in that case and a plain adapter as it is, and anything other than a
        // CatalogAdapter fails the cast.
        ListAdapter a = ((AdapterView<ListAdapter>) grid).getAdapter();
        return (CatalogAdapter) (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a);
    }

    @Test
    public void catalogueListsTheShowsAndAGenreFilterNarrowsThem() {
        MainActivity main = openFromDrawer(SUBSCRIBER, SUBSCRIBER_PASSWORD, R.id.Catalogue);
        View grid = main.findViewById(R.id.gridView);
        CatalogAdapter adapter = gridAdapter(grid);
        // The catalogue loads asynchronously; the test waits until all six shows are in the
        // adapter before checking the order, whose first entry is Borderline Winter.
        await("the catalogue", () -> adapter.getShows().size() == 6);
        assertEquals("Borderline Winter", adapter.getShows().get(0).getName());

        main.findViewById(R.id.fab_sort).performClick();
        // The sort button starts the sort screen for a result, recorded by the shadow with request
        // code 99 rather than actually launched.
        ShadowActivity.IntentForResult sort = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, sort.requestCode);
        // The sort screen is built from the recorded intent, so it receives whatever extras the
        // main screen put in.
        SortCatalogActivity sortScreen = Robolectric.buildActivity(SortCatalogActivity.class, sort.intent).setup().get();
        sortScreen.findViewById(R.id.btn_sort_genre).performClick();
        ListView genres = sortScreen.findViewById(R.id.lv_genres);
        assertEquals(View.VISIBLE, genres.getVisibility());
        List<PublicGenre> genreItems = ((GenreAdapter) genres.getAdapter()).getGenres();
        // Finds Comedy by name; if it is missing, comedy stays -1 and get(-1) below throws,
        // failing the test.
        int comedy = -1;
        for (int i = 0; i < genreItems.size(); i++) {
            if ("Comedy".equals(genreItems.get(i).getName())) {
                comedy = i;
            }
        }
        // Two shows carry the Comedy genre, matching the two names the grid keeps after the
        // filter.
        assertEquals(2, genreItems.get(comedy).getQuantity());
        // performItemClick with a null view still calls the list's item-click listener; position
        // and id are both the Comedy index.
        genres.performItemClick(null, comedy, comedy);
        assertTrue(sortScreen.isFinishing());
        // Robolectric does not pass results between activities on its own; receiveResult hands the
        // sort screen's result code and intent to main's result handler, matched to the request
        // through the original intent.
        shadowOf(main).receiveResult(sort.intent, shadowOf(sortScreen).getResultCode(), shadowOf(sortScreen).getResultIntent());
        // The adapter is looked up again instead of reusing the earlier reference, so the check
        // holds whether the filter updates the adapter or sets a new one.
        assertEquals(List.of("Iron Orchard", "Night Market Detective"), names(gridAdapter(grid).getShows()));

        // the sort header fills the first row; the cell after it opens its show
        layout(grid);
        // The column count is read after layout, so the first cell of the second row is at index
        // columns; with 3 columns it is position 3, the first show after the header row.
        int columns = ((GridView) grid).getNumColumns();
        ((GridView) grid).performItemClick(null, columns, 0);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
        // The cell opens the show detail screen for the first filtered show, id 2.
        assertEquals(2, show.getIntExtra("idShowItem", 0));
    }

    @Test
    public void searchNarrowsAsTheUserTypesAndAResultOpensTheShow() {
        signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A RoboMenuItem stands in for the toolbar's search item; handling it starts
        // SearchResultActivity, whose intent the shadow records and the test reuses to build it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = search.findViewById(R.id.gridView);
        await("the catalogue", () -> grid.getAdapter().getCount() == 6);

        // submit is false, so the list narrows on the text alone, as when the user is typing, with
        // no search action sent.
        search.getSearchView().setQuery("or", false);
        // Of the six names, only Borderline Winter and Iron Orchard contain "or", so the filtered
        // count drops to 2.
        await("the filter", () -> grid.getAdapter().getCount() == 2);
        ShowListAdapter adapter = (ShowListAdapter) grid.getAdapter();
        assertEquals(List.of("Borderline Winter", "Iron Orchard"), names(adapter.getFilteredShows()));

        // This grid has no header, so position 1 is the second result, Iron Orchard, which opens
        // show id 2 as in the catalogue test.
        grid.performItemClick(null, 1, 1);
        Intent show = shadowOf(search).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(2, show.getIntExtra("idShowItem", 0));
    }

    @Test
    public void collectionListsOnlyBoughtShowsAndOpensTheirCollectionPage() {
        // The free user is made a buyer before signing in, so the collection screen loads with
        // purchases in place.
        makeBuyer(FREE_USER, 401, 402);
        MainActivity main = openFromDrawer(FREE_USER, FREE_USER_PASSWORD, R.id.Collection);
        GridView grid = main.findViewById(R.id.gridView);
        await("the collection", () -> grid.getAdapter().getCount() > 0);
        assertEquals(List.of("Night Market Detective"), names(((CatalogAdapter) grid.getAdapter()).getShows()));

        // Opening a collection entry replaces main's content with a ShowDetailFragment instead of
        // starting an activity; idle runs that fragment transaction before the check.
        grid.performItemClick(null, 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof app.ui.fragments.ShowDetailFragment);
        LinearLayout episodes = main.findViewById(R.id.fl_listEpisode);
        await("the bought episodes", () -> episodes.getChildCount() > 0);
        // Only the two bought episodes are listed, each with its tag row shown.
        assertEquals(2, episodes.getChildCount());
        assertEquals(View.VISIBLE, episodes.getChildAt(0).findViewById(R.id.layout_tags).getVisibility());
    }

    private ShowDetailActivity openShow(int showId) {
        // openShow always signs in as the subscriber; tests that need subscriber rights call
        // makeSubscriber before it.
        signIn(Robolectric.buildActivity(Activity.class).get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailActivity.class);
        // The show id goes in the idShowItem extra, the same key the catalogue and search screens
        // put when they open a show.
        intent.putExtra("idShowItem", showId);
        return Robolectric.buildActivity(ShowDetailActivity.class, intent).setup().get();
    }

    private static List<String> episodeTitles(ShowDetailActivity page) {
        LinearLayout rows = page.findViewById(R.id.fl_listEpisode);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Reads each row's title in display order, so index 0 is the first episode of the
            // selected season.
            l.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_episodeTitle)).getText().toString());
        }
        return l;
    }

    @Test
    public void showDetailListsTheSeasonsAndEpisodesOfTheShow() {
        makeSubscriber(SUBSCRIBER);
        ShowDetailActivity page = openShow(1);
        LinearLayout rows = page.findViewById(R.id.fl_listEpisode);
        await("the episodes", () -> rows.getChildCount() > 0);
        assertEquals("Harbour Lights", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WakaMaterialBetterSpinner seasons = page.findViewById(R.id.mbs_seasons);
        assertEquals("Season 1", seasons.getText().toString());
        // The show has two seasons; the first is selected on load and lists four episodes.
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals(4, rows.getChildCount());
        // the episode's text tag shows, though it has no icon tag
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.layout_tags).getVisibility());

        // The spinner's item-click listener is called directly with position 1 to pick the second
        // season; the rows are rebuilt asynchronously, so the test waits until there are three.
        seasons.getOnItemClickListener().onItemClick(null, null, 1, 1);
        await("the second season", () -> rows.getChildCount() == 3);
        assertEquals("Harbour Lights - Season 2 - Episode 1", episodeTitles(page).get(0));

        // the row's menu: comments open the episode page, play starts the player
        rows.getChildAt(0).findViewById(R.id.ll_actions_menu).performClick();
        // The row's action button shows a PopupMenu; the shadow gives the latest one, and its item
        // listener is called directly with the wanted item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_commentary));
        Intent comments = shadowOf(page).getNextStartedActivity();
        assertEquals(EpisodeDetailActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(111, comments.getIntExtra("episodeId", 0));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_play));
        // Play starts VideoActivity for a result with request code 20 and the episode in
        // idEpisodeItem, the same request as the episode page's watch button.
        ShadowActivity.IntentForResult play = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(20, play.requestCode);
        assertEquals(111, play.intent.getIntExtra("idEpisodeItem", 0));
        RecyclerView playlists = page.findViewById(R.id.fl_ListPlaylists);
        // The similar playlists load after the episodes, so the adapter may still be null until
        // they arrive.
        await("the similar playlists", () -> playlists.getAdapter() != null && playlists.getAdapter().getItemCount() > 0);
    }

    @Test
    public void watchlistButtonAddsAndRemovesTheShowAtTheServer() {
        makeSubscriber(SUBSCRIBER);
        ShowDetailActivity page = openShow(2);
        View button = page.findViewById(R.id.btn_watchlist);
        // The episode list is looked up again on each poll and null-checked, because the page's
        // views may not exist yet while the show loads.
        await("the show", () -> page.findViewById(R.id.fl_listEpisode) != null
                && ((LinearLayout) page.findViewById(R.id.fl_listEpisode)).getChildCount() > 0);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Each click disables the button until the server answers, so waiting for it to be enabled
        // again marks the end of the request before the server state is read.
        button.performClick();
        await("the add", () -> button.isEnabled());
        // The server stores watchlist entries as strings, so the show is looked up as "2", not as
        // the number.
        assertTrue(watchlist().contains("2"));
        button.performClick();
        await("the removal", () -> button.isEnabled());
        assertFalse(watchlist().contains("2"));

        // added again, then removed meanwhile on another device: the refused removal gives the button back
        button.performClick();
        await("the second add", () -> button.isEnabled());
        // The user's watchlist is emptied at the server directly, as another device would do; the
        // app still shows the show as added, so the next click asks for a removal the server
        // refuses.
        StandInServerProcess.post("/__standin/user?user=" + SUBSCRIBER, "{\"watchlist\":[]}");
        button.performClick();
        // A refused removal must still re-enable the button; if it did not, this wait would never
        // end.
        await("the refused removal", () -> button.isEnabled());
    }

    /** The subscriber's watchlist as the server holds it. */
    private static List<String> watchlist() {
        // Parses the server's full state and returns the subscriber's watchlist; null if no user
        // has that email, which makes the callers' contains throw.
        JsonObject state = JsonParser.parseString(StandInServerProcess.state()).getAsJsonObject();
        for (JsonElement u : state.getAsJsonArray("users")) {
            if (SUBSCRIBER.equals(u.getAsJsonObject().get("email").getAsString())) {
                List<String> l = new ArrayList<>();
                u.getAsJsonObject().getAsJsonArray("watchlist").forEach(e -> l.add(e.getAsString()));
                return l;
            }
        }
        return null;
    }

    /** Lifts a finger off the show's rating bar, which opens the rating dialog. */
    private static ShowRatingDialogFragment openRating(ShowDetailActivity page) {
        // Only an ACTION_UP at (10, 10), with down and event times 0, is dispatched: the dialog
        // opens on the finger lift, and idle then commits the dialog fragment so it can be found
        // by its tag.
        page.findViewById(R.id.ratingBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return (ShowRatingDialogFragment) page.getSupportFragmentManager().findFragmentByTag("showRatingDialog");
    }

    @Test
    public void aSavedRatingIsReturnedByTheNextLoad() {
        ShowDetailActivity page = openShow(2);
        await("the show", () -> ((LinearLayout) page.findViewById(R.id.fl_listEpisode)).getChildCount() > 0);
        ShowRatingDialogFragment rating = openRating(page);
        View dialog = rating.getDialog().findViewById(R.id.layout_rating_frag);
        ((RatingBar) dialog.findViewById(R.id.rb_story)).setRating(4);
        ((RatingBar) dialog.findViewById(R.id.rb_music)).setRating(2);
        ((EditText) dialog.findViewById(R.id.et_review)).setText("Clockwork locusts!");
        // Saving dismisses the dialog, so getDialog turning null marks the end of the save; the
        // page's bar then shows 3, the mean of the two given ratings, 4 and 2.
        dialog.findViewById(R.id.bt_save).performClick();
        await("the save", () -> rating.getDialog() == null);
        assertEquals(3f, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0.01f);

        ShowRatingDialogFragment again = openRating(page);
        View reloaded = again.getDialog().findViewById(R.id.layout_rating_frag);
        Button save = reloaded.findViewById(R.id.bt_save);
        // The save button's label changes to the modify text once the earlier rating has been
        // loaded from the server, so the fields are only read after that.
        await("the review", () -> save.getText().toString().equals(page.getString(R.string.show_rating_modify)));
        assertEquals("Clockwork locusts!", ((EditText) reloaded.findViewById(R.id.et_review)).getText().toString());
        assertEquals(4f, ((RatingBar) reloaded.findViewById(R.id.rb_story)).getRating(), 0.01f);
        assertEquals(2f, ((RatingBar) reloaded.findViewById(R.id.rb_music)).getRating(), 0.01f);
        // Animation was never rated, so it comes back as 0.
        assertEquals(0f, ((RatingBar) reloaded.findViewById(R.id.rb_animation)).getRating(), 0.01f);
    }

    @Test
    public void anUnknownShowOffersRetryAndAGeoBlockedShowIsClosed() {
        ShowDetailActivity page = openShow(999);
        // Show 999 is unknown: the error dialog's positive button offers a retry, and pressing the
        // negative button finishes the page.
        assertTrue(closeDialog(page, AlertDialog.BUTTON_NEGATIVE).contains(page.getString(R.string.retry)));
        assertTrue(page.isFinishing());

        // The second page is built on its own intent; show 6 is geo-restricted, and pressing the
        // dialog's positive button closes the page.
        Intent intent = new Intent(page, ShowDetailActivity.class).putExtra("idShowItem", 6);
        ShowDetailActivity geo = Robolectric.buildActivity(ShowDetailActivity.class, intent).setup().get();
        assertTrue(closeDialog(geo, AlertDialog.BUTTON_POSITIVE).contains(page.getString(R.string.dialog_georestricted_title)));
        assertTrue(geo.isFinishing());
    }

    /** Waits for the page's dialog, presses one of its buttons and gives back its title and buttons. */
    private static String closeDialog(Activity page, int button) {
        // The latest dialog may still be the previous page's dismissed one, so the wait also
        // requires it to be showing.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Title and positive button text are joined with "|" so one contains() check can match
        // either of them.
        String text = ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + "|"
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText();
        dialog.getButton(button).performClick();
        // Idling runs what the button's handler queued, such as finishing the page, before the
        // caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }
}
