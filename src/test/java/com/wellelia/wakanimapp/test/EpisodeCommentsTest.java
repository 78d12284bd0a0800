/*
 * Robolectric tests for the episode page: what it shows, playing an episode on the local player or
 * on a cast receiver, refusing users without rights, and the comment features (posting, replies,
 * quotes, likes, reports, moderation and paging). openEpisode signs in and builds
 * EpisodeDetailActivity with the extras the show page's comments item puts, then waits until the
 * comments fragment knows its discussion. The helpers walk the fragment tree from the page's
 * detail fragment to its comments fragment and to the replies thread it opens, and build rows
 * through the list adapter. state and serverPost read the local test server's JSON state, so each
 * test can check what reached the server as well as what the list shows.
 */
package com.wellelia.wakanimapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.comments.CommentsAdapter;
import app.ui.fragments.CommentsFragment2;
import app.ui.fragments.EpisodeDetailFragment;
import app.ui.fragments.RepliesFragment;
import standin.host.ShadowCastContext;
import standin.host.StandInServerProcess;
import wakanimapp.wakanimapp.R;

/** The episode page, playing an episode from it, and the comments under it. */
public class EpisodeCommentsTest extends StandInTestBase {

    /** Signs in, then opens the episode page with the extras the show page's "comments" item puts. */
    private static EpisodeDetailActivity openEpisode(String email, String password, int episodeId, boolean free, boolean svod) {
        // Here the sign-in context is a fully set-up AppCompatActivity; the page itself is built
        // only after sign-in, so it starts with the session.
        signIn(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), email, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodeDetailActivity.class);
        intent.putExtra("episodeId", episodeId);
        // Playtime 0 and duration 1440 are passed through to the player's intent, as position and
        // duration, in the watch test.
        intent.putExtra("episodePlaytime", 0);
        intent.putExtra("episodeDuration", 1440);
        intent.putExtra("episodeHaveFree", free);
        intent.putExtra("episodeHaveSVOD", svod);
        EpisodeDetailActivity activity = Robolectric.buildActivity(EpisodeDetailActivity.class, intent).setup().get();
        // The discussion id stays 0 until the episode and its comments have loaded, so a non-zero
        // id means the page is ready.
        waitFor("the episode and its comments", () -> comments(activity).getDiscussionId() != 0);
        return activity;
    }

    private static EpisodeDetailFragment detail(EpisodeDetailActivity activity) {
        return (EpisodeDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static CommentsFragment2 comments(EpisodeDetailActivity activity) {
        return detail(activity).getCommentsFragment();
    }

    /** The replies thread the page opens, once its view is there. */
    private static RepliesFragment replies(EpisodeDetailActivity activity) {
        // getListener holds the replies thread while it is open and is null once it closes; the
        // view check also waits until the fragment has created its view.
        waitFor("the replies thread", () -> detail(activity).getListener() != null
                && detail(activity).getListener().getView() != null);
        return detail(activity).getListener();
    }

    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.lv_comments);
    }

    private static List<PublicDiscussionPost> posts(Fragment fragment) {
        ListAdapter adapter = list(fragment).getAdapter();
        // The comments list always has a header here, so its adapter is a HeaderViewListAdapter;
        // without one this cast would fail.
        return ((CommentsAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter()).getComments();
    }

    /** The row the list shows for the post at index (headers skipped). */
    private static View row(Fragment fragment, int index) {
        ListView list = list(fragment);
        // Builds a fresh row for the post, without a recycled view, offset by the header count:
        // with one header, index 0 asks the adapter for position 1. Listeners on the returned row
        // still work, though the row is not attached to the list.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private static JsonObject state() {
        return JsonParser.parseString(StandInServerProcess.state()).getAsJsonObject();
    }

    private static JsonObject serverPost(String raw) {
        // Finds a post by its exact raw text; the result is null when no post matches, and callers
        // reading a field from it then throw.
        for (JsonElement p : state().getAsJsonArray("posts")) {
            if (raw.equals(p.getAsJsonObject().get("raw").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Types a message into the open form of the fragment and sends it. */
    private static void send(Fragment fragment, String message) {
        ((TextView) fragment.getView().findViewById(R.id.et_messageComment)).setText(message);
        // performClick calls the send handler whether or not the button is visible, so the tests
        // can reach the handler's own empty-text check.
        fragment.getView().findViewById(R.id.ib_send).performClick();
    }

    /** Picks an item of the row's action menu (an androidx PopupMenu, shown as a list popup). */
    private static void pickRowAction(View row, int itemId) {
        // Tapping the row's action button shows the androidx menu as a list popup; the latest
        // PopupWindow is taken from the application's shadow and its ListView found inside it.
        row.findViewById(R.id.ib_comment_action).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by position, since the menu can offer different
            // items to different users.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        // The wanted item is not offered to this user, so the test fails here.
        throw new AssertionError("menu item not offered");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search; the loop condition stops at views that are not ViewGroups, so leaves
        // without a list give null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void episodePageShowsTheStandInsEpisodeAndItsComments() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        assertEquals("Homecoming", ((TextView) comments.getHeaderView().findViewById(R.id.tv_titleEp)).getText().toString());
        assertEquals("Season 1", ((TextView) comments.getHeaderView().findViewById(R.id.tv_titleSeason)).getText().toString());
        assertEquals("Harbour Lights", ((TextView) comments.getHeaderView().findViewById(R.id.tv_titleShow)).getText().toString());
        // The header's count shows one comment, which is also the only post in the list.
        assertEquals("(1)", ((TextView) comments.getHeaderView().findViewById(R.id.tv_commentsCount)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_watchep).getVisibility());
        // The episode's discussion id is 900; new top-level comments are posted into it.
        assertEquals(900, comments.getDiscussionId());
        assertEquals(1, posts(comments).size());
        assertEquals("What a first episode!", posts(comments).get(0).getRaw());
    }

    @Test
    public void watchStartsThePlayerWhichStreamsTheEpisodeAndPostsPlayStatistics() {
        makeSubscriber(SUBSCRIBER);
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 103, false, true);
        activity.findViewById(R.id.btn_watchep).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(20, started.requestCode);
        assertEquals(103, started.intent.getIntExtra("idEpisodeItem", 0));
        // Position comes from episodePlaytime (0) and duration from episodeDuration (1440), both
        // put by openEpisode.
        assertEquals(0, started.intent.getIntExtra("position", -1));
        assertEquals(1440, started.intent.getIntExtra("duration", 0));
        // The default given is true, so this only passes if the page put false explicitly.
        assertFalse(started.intent.getBooleanExtra("userHasBought", true));
        // no cast session started: the local player starts
        assertNull(activity.castSession);
        // Three tags go to the player with the episode.
        assertEquals(3, started.intent.getParcelableArrayListExtra("episodeTags").size());

        // The player keeps the device's clock, which only moves when the test moves it: the
        // stand-in's 2 s stream then plays to its end, and the player screen closes itself.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup();
        waitFor("the end of the stream", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return video.get().isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(video.get()).getResultCode());
        // The play statistics are posted after the player closes, so the test waits for the server
        // to record them; the played time is 2, the stream's length in seconds.
        waitFor("the play statistics", () -> state().getAsJsonArray("playStats").size() > 0);
        JsonObject stat = state().getAsJsonArray("playStats").get(0).getAsJsonObject();
        assertEquals(103, stat.get("episodeId").getAsInt());
        assertEquals(1, stat.get("showId").getAsInt());
        assertEquals(2, stat.get("playTime").getAsInt());
    }

    @Test
    public void watchWithACastSessionLoadsTheShowsQueueOnTheReceiverInsteadOfThePlayer() {
        // the right to watch 102 (subscription only) is the test's own, not the seed's
        StandInServerProcess.post("/__standin/user?user=" + SUBSCRIBER, "{\"svodEndDateUtc\":\"2099-12-31T00:00:00\"}");
        // the cast button's choice of device on an open show page, through the stand-in framework's session manager
        signIn(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), SUBSCRIBER, SUBSCRIBER_PASSWORD);
        // The first show page is kept as a controller so it can be taken through pause, stop and
        // destroy at the end.
        ActivityController<ShowDetailActivity> first = showPage(1);
        SessionManager sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
        // The shadow session manager's selectReceiver starts a cast session as the cast button
        // would; idle delivers the session callbacks to the open page.
        Shadow.<ShadowCastContext.ShadowSessionManager>extract(sessions).selectReceiver();
        shadowOf(Looper.getMainLooper()).idle();
        ShowDetailActivity other = showPage(3).get();
        assertEquals(View.GONE, miniController(other).getVisibility()); // nothing on the receiver yet
        // openEpisode signs in again as the subscriber before opening episode 102.
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 102, false, true);
        activity.findViewById(R.id.btn_watchep).performClick();

        // The shadowed remote client records the queue it is asked to load, its start index and
        // its position.
        ShadowCastContext.ShadowRemoteMediaClient receiver = Shadow.extract(sessions.getCurrentCastSession().getRemoteMediaClient());
        waitFor("the queue on the receiver", () -> receiver.queue() != null);
        // No activity was started: with a session open, the local player is not used.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the show's seven episodes (one adaptation type) in id order, from 102 at its saved 600 s
        MediaQueueItem[] queue = receiver.queue();
        assertEquals(7, queue.length);
        assertEquals(1, receiver.startIndex());
        // 600000 ms is the saved 600 s; the page's playtime extra was 0, so the position does not
        // come from that extra.
        assertEquals(600000, receiver.position());
        MediaInfo start = queue[1].getMedia();
        assertEquals("102", start.getContentId());
        String url = start.getMetadata().getString("contentUri");
        // The URL is passed as the assertion message so a failure shows it.
        assertTrue(url, url.startsWith("https://") && url.endsWith("/media/102/stream.mpd?episodeId=102&cast=1"));
        // The item before the start one carries no contentUri in its metadata.
        assertNull(queue[0].getMedia().getMetadata().getString("contentUri"));
        // both show pages' mini controllers show the episode the receiver now has, and a page closes cleanly
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, miniController(first.get()).getVisibility());
        assertEquals(View.VISIBLE, miniController(other).getVisibility());
        // The page is torn down while the session is still live, and the test only passes if that
        // throws nothing.
        first.pause().stop().destroy();
    }

    private static View miniController(ShowDetailActivity page) {
        // Finds the cast mini controller fragment the page holds and returns its view, whose
        // visibility shows whether the receiver has media.
        return page.getSupportFragmentManager().findFragmentById(R.id.cast_mini_controller_fragment).getView();
    }

    private static ActivityController<ShowDetailActivity> showPage(int showId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailActivity.class).putExtra("idShowItem", showId);
        return Robolectric.buildActivity(ShowDetailActivity.class, intent).setup();
    }

    @Test
    public void aUserWithoutRightsGetsTheUpgradeDialogInsteadOfThePlayer() {
        // Episode 102 is for subscribers only; the free user has not bought it.
        EpisodeDetailActivity activity = openEpisode(FREE_USER, FREE_USER_PASSWORD, 102, false, true);
        // Episode 102 is subscription only and the free user has no subscription, so the click
        // shows a dialog instead of starting the player.
        activity.findViewById(R.id.btn_watchep).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.svod_only_text_dialog),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void postingACommentAddsItAtTheServerAndAtTheTopOfTheList() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        // Tapping the header's comment item opens the input form for a top-level comment.
        comments.getHeaderView().findViewById(R.id.tv_simpleComment).performClick();
        assertTrue(comments.isInputFormOpen());
        // a spoiler level picked in the form goes with the comment
        ViewGroup levels = comments.getView().findViewById(R.id.ll_spoilerLevelContainer);
        // Tapping the third level in the container sets spoiler level 2, which the server records
        // with the post.
        levels.getChildAt(2).performClick();
        send(comments, "The lighthouse at night!");

        // The new comment is placed first in the list and the header count goes from (1) to (2).
        waitFor("the new comment", () -> posts(comments).size() == 2);
        assertEquals("The lighthouse at night!", posts(comments).get(0).getRaw());
        assertEquals("(2)", ((TextView) comments.getHeaderView().findViewById(R.id.tv_commentsCount)).getText().toString());
        assertFalse(comments.isInputFormOpen());
        JsonObject post = serverPost("The lighthouse at night!");
        assertEquals(900, post.get("discussionId").getAsInt());
        // parentId 0 marks a top-level comment rather than a reply.
        assertEquals(0, post.get("parentId").getAsInt());
        assertEquals(2, post.get("spoilerLevel").getAsInt());
        // in the list the spoiler stays hidden until asked for
        View top = row(comments, 0);
        // A spoiler comment's row starts with its message hidden; the show-spoiler button reveals
        // it.
        assertEquals(View.GONE, top.findViewById(R.id.ll_message).getVisibility());
        top.findViewById(R.id.ll_showSpoilerBtn).performClick();
        assertEquals(View.VISIBLE, top.findViewById(R.id.ll_message).getVisibility());
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        comments.getHeaderView().findViewById(R.id.tv_simpleComment).performClick();
        ((TextView) comments.getView().findViewById(R.id.et_messageComment)).setText("draft");
        ((TextView) comments.getView().findViewById(R.id.et_messageComment)).setText("");
        assertEquals(View.GONE, comments.getView().findViewById(R.id.ib_send).getVisibility());
        send(comments, "");
        waitFor("the list to settle", () -> true);

        assertFalse(comments.isInputFormOpen());
        assertEquals(View.GONE, comments.getView().findViewById(R.id.ll_commentsInputForm).getVisibility());
        // The server still holds only its two posts, the seed comment and its reply, and the list
        // still shows the one top-level comment.
        assertEquals(2, state().getAsJsonArray("posts").size());
        assertEquals(1, posts(comments).size());
    }

    @Test
    public void aReplyAppearsInTheRepliesThread() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        // The row's reply link switches the page's form to a reply to comment 901, so the message
        // is sent from the comments fragment.
        row(comments, 0).findViewById(R.id.tv_addReply).performClick();
        send(comments, "Agreed, a great start.");

        RepliesFragment replies = replies(activity);
        // The thread lists oldest first: the existing reply, then the new one, whose parent at the
        // server is 901.
        assertEquals(2, posts(replies).size());
        assertEquals("The map scene was great.", posts(replies).get(0).getRaw());
        assertEquals("Agreed, a great start.", posts(replies).get(1).getRaw());
        assertEquals(901, serverPost("Agreed, a great start.").get("parentId").getAsInt());

        // back closes the thread first, not the page
        activity.onBackPressed();
        waitFor("the thread to close", () -> detail(activity).getListener() == null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aBlankMessageTheServerRefusesCanBeSentAgainAndBackWhileTypingClosesTheForm() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        comments.getHeaderView().findViewById(R.id.tv_simpleComment).performClick();
        // Three spaces are not empty, so they are sent; the server refuses them, send is enabled
        // again and the form stays open with its text.
        send(comments, "   ");
        waitFor("send enabled again", () -> comments.getView().findViewById(R.id.ib_send).isEnabled());
        assertTrue(comments.isInputFormOpen());
        // A back key sent to the input closes the form without leaving the page.
        comments.getView().findViewById(R.id.et_messageComment).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(comments.isInputFormOpen());

        // the same in the replies thread
        row(comments, 0).findViewById(R.id.tv_addReply).performClick();
        // A first reply opens the thread, so its row 0 can be used to reply within the thread.
        send(comments, "Agreed.");
        RepliesFragment replies = replies(activity);
        row(replies, 0).findViewById(R.id.tv_addReply).performClick();
        send(replies, "   ");
        waitFor("send enabled again in the thread", () -> replies.getView().findViewById(R.id.ib_send).isEnabled());
        assertTrue(replies.isInputVisible());
        replies.getView().findViewById(R.id.et_messageComment).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(replies.isInputVisible());
    }

    @Test
    public void aQuoteShowsTheQuotedCommentAsAQuoteAboveTheAnswer() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        // The quote link fills the input with the quoted comment in [quote] tags and a newline,
        // and the message is appended to that text.
        row(comments, 0).findViewById(R.id.tv_addQuote).performClick();
        TextView input = comments.getView().findViewById(R.id.et_messageComment);
        send(comments, input.getText() + "So <true>.");

        RepliesFragment replies = replies(activity);
        assertEquals("[quote]What a first episode![/quote]\nSo <true>.", posts(replies).get(posts(replies).size() - 1).getRaw());
        Spanned shown = (Spanned) ((TextView) row(replies, posts(replies).size() - 1).findViewById(R.id.tv_message)).getText();
        // The displayed text puts the quote, a blank line, then the answer; "<true>" keeps its
        // angle brackets, so the message is not read as markup.
        assertEquals("What a first episode!\n\nSo <true>.", shown.toString());
        QuoteSpan[] quotes = shown.getSpans(0, shown.length(), QuoteSpan.class);
        assertEquals(1, quotes.length);
        // The quote span covers the quoted text, trimmed because the span can also hold the line
        // break after it.
        assertEquals("What a first episode!", shown.subSequence(shown.getSpanStart(quotes[0]), shown.getSpanEnd(quotes[0])).toString().trim());
    }

    @Test
    public void likeChangesTheCount() {
        // The subscriber already likes the seed comment: a tap takes the like back, another gives it again.
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        // The row is built once and reused for both taps, so the count shown is this view's own
        // state.
        View row = row(comments(activity), 0);
        TextView count = row.findViewById(R.id.tv_likeCount);
        assertEquals("1", count.getText().toString());

        row.findViewById(R.id.iv_likeThumb).performClick();
        // With no likes left the count is hidden, and the post's actions at the server are empty.
        waitFor("the like to be taken back", () -> count.getVisibility() == View.GONE);
        assertEquals(0, serverPost("What a first episode!").getAsJsonArray("actions").size());

        row.findViewById(R.id.iv_likeThumb).performClick();
        waitFor("the like", () -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
        JsonArray actions = serverPost("What a first episode!").getAsJsonArray("actions");
        assertEquals(1, actions.size());
        // The post again has exactly one action, the like given back, recorded with type 0.
        assertEquals(0, actions.get(0).getAsJsonObject().get("type").getAsInt());
    }

    @Test
    public void reportPostsTheReport() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        pickRowAction(row(comments, 0), R.id.comments_action_report);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second reason by position and confirms with the positive button.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the report", () -> state().getAsJsonArray("reports").size() == 1);
        JsonObject report = state().getAsJsonArray("reports").get(0).getAsJsonObject();
        // The report is against the seed comment, 901.
        assertEquals(901, report.get("postId").getAsInt());
        // Spam, Inappropriate, Illegal: the second reason
        assertEquals(3, report.get("type").getAsInt());
    }

    @Test
    public void theRowMenuLetsAModeratorEditThenDeleteAnotherUsersComment() {
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        CommentsFragment2 comments = comments(activity);
        // The edit item fills the input with the comment's current text; sending replaces it in
        // place, so the post keeps id 901.
        pickRowAction(row(comments, 0), R.id.comments_action_modify);
        assertEquals("What a first episode!", ((TextView) comments.getView().findViewById(R.id.et_messageComment)).getText().toString());
        send(comments, "What a first episode! (edited)");
        waitFor("the edit", () -> "What a first episode! (edited)".equals(posts(comments).get(0).getRaw()));
        assertEquals(901, serverPost("What a first episode! (edited)").get("id").getAsInt());

        // The delete item asks for confirmation; the positive button confirms it.
        pickRowAction(row(comments, 0), R.id.comments_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> posts(comments).isEmpty());
        // the post goes with its reply
        assertEquals(0, state().getAsJsonArray("posts").size());
    }

    @Test
    public void theRepliesThreadLoadsItsNextPageOnScroll() {
        // Ten replies to comment 901 are added as the free user through the web client, one at a
        // time, each awaited through its callback before the next.
        WelleliaWebClient freeUser = signIn(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), FREE_USER, FREE_USER_PASSWORD);
        for (int i = 0; i < 10; i++) {
            AtomicReference<WelleliaWebClient.ResultCode> added = new AtomicReference<>();
            freeUser.addComment(901, "Reply " + i, 1, WelleliaWebClient.CommentTarget.EPISODES, 0, (code, message, body) -> added.set(code));
            waitFor("reply " + i, () -> added.get() != null);
        }
        EpisodeDetailActivity activity = openEpisode(SUBSCRIBER, SUBSCRIBER_PASSWORD, 101, true, true);
        // Show answers opens the thread; its first page has ten of the eleven replies, the seed
        // reply then Reply 0 to Reply 8.
        row(comments(activity), 0).findViewById(R.id.tv_commentsShowAnswers).performClick();
        RepliesFragment replies = replies(activity);
        assertEquals(10, posts(replies).size());

        ListView list = list(replies);
        // Dragging through the list toward its end makes the thread fetch its next page, which
        // brings the eleventh reply, Reply 9, at index 10.
        drag(list, list.getHeight() - 10, 10);
        waitFor("the next page of replies", () -> posts(replies).size() == 11);
        assertEquals("Reply 9", posts(replies).get(10).getRaw());
    }
}
