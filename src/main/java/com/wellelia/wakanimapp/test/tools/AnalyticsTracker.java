/*
 * Reports user actions, screen views and API failures to two analytics backends at once. Each
 * public static method builds a Bundle for the application's firebaseAnalytics field when
 * BoolConstants.TRUE_VALUE holds, and a HitBuilders hit for the Google Analytics Tracker returned
 * by the application when BoolConstants.TRUE_ALIAS holds. State lives in static fields shared by
 * every caller. setApplication has to run before any method reaches a Tracker branch, or
 * application.getTracker() throws a NullPointerException. setUserId and clearUserId change the id
 * that every Tracker hit carries under the "userId" key, and the two enums give both backends the
 * same event and category strings.
 */
package com.wellelia.wakanimapp.test.tools;

import android.os.Bundle;

import app.ui.fragments.BoolConstants;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import wakanimapp.wakanimapp.R;

public class AnalyticsTracker {

    /**
     * Set by setApplication and read by every Tracker branch, so it stays null until that call.
     */
    private static WelleliaAndroidApplication application;
    /**
     * Custom parameter key under which each Tracker hit carries userId; Firebase gets the id
     * through its own setUserId call instead.
     */
    private static String userIdKey = "userId";
    /**
     * Copied into every Tracker hit. It starts empty and clearUserId resets it, so hits sent
     * before any setUserId call carry the same value as hits sent after a clear.
     */
    private static String userId = "";

    //these response codes are not logged as API errors
    private static int[] ignoredResponseCodes = new int[] {
            501, //not implemented
            304, //not modified
            401, //unauthorized
            200 //ok
    };

    /**
     * Supplies the string used both as the Firebase event name and as the Tracker action; only the
     * label reaches either backend, never the constant's Java name. For example, Login reaches
     * both as "login".
     */
    private enum EventType {
        SignIn("tapped_sign_in"),
        SignUp("sign_up"),
        Login("login"),
        ApiError("api_error"),
        Navigation("navigation"),
        Search("search"),
        Comments("CommentsActions"),
        SubscribeBtnClick("subscribe_btn_click");


        private String label;

        EventType(String label) {
            this.label = label;
        }

        public String getName() {
            return label;
        }
    }

    /**
     * Category strings for Tracker hits; Firebase receives a category from here only in
     * logComment, as the "item_category" value "action".
     */
    private enum EventCategory {
        Action("action"),
        Networking("networking");


        private String label;

        EventCategory(String label) {
            this.label = label;
        }

        public String getName() {
            return label;
        }
    }

    /**
     * Reports a response code with its URL unless the code is listed in ignoredResponseCodes. The
     * return sits inside the Firebase branch and leaves the whole method, so when
     * BoolConstants.TRUE_VALUE holds, an ignored code reaches neither backend. When it does not
     * hold, the loop never runs and even ignored codes go to the Tracker.
     */
    public static void logApiError(int responseCode, String url) {
        if (BoolConstants.TRUE_VALUE) {
            // Linear scan over the four codes: 401 matches the third entry and returns, while 500
            // matches none and falls through to logging.
            for (int ignoredCode : ignoredResponseCodes) {
                if(responseCode == ignoredCode) {
                    return;//no log happens
                }
            }
            Bundle bundle = new Bundle();
            // Firebase gets the code as an int; the Tracker below gets it through
            // Integer.toString, because HitBuilders set only takes strings, so 500 becomes "500".
            bundle.putInt("response_code", responseCode);
            bundle.putString("value", url);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.ApiError.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            // Networking is used as a category only here, which keeps API errors apart from the
            // Action events that every other event method sends.
            application.getTracker().send(new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .set("response_code", Integer.toString(responseCode))
                    .set("value", url)
                    .setCategory(EventCategory.Networking.getName())
                    .setAction(EventType.ApiError.getName())
                    .build());
        }
    }

    /**
     * The login string goes into the bundle as "item_name", and the Tracker receives it as the event label (setLabel).
     */
    public static void logComment(String login) {
        // Both backends get the category "action". The item_id is the resource id
        // R.id.action_sign_in, the same value logSignInClick sends.
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", R.id.action_sign_in);
            bundle.putString("item_category", EventCategory.Action.getName());
            bundle.putString("item_name", login);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.Comments.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            // Unlike the bundle above, this hit carries no item_id field.
            application.getTracker().send(new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.Comments.getName())
                    .setLabel(login)
                    .build());
        }
    }

    /**
     * Sends "login" with a true value, and logLoginFailed sends the same event name with false.
     * Both outcomes therefore share one event and differ only in the "value" parameter.
     */
    public static void logLoginSucceeded() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", true);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.Login.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            // Tracker fields are strings, so the flag goes out as "true".
            application.getTracker().send(
                    new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .set("value", Boolean.toString(true))
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.Login.getName())
                    .build());
        }
    }

    /**
     * Firebase gets the destination as an event parameter, while the Tracker gets it only as the
     * screen name, not as an event field.
     */
    public static void logNavigation(String destination) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("destination", destination);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.Navigation.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            // The Tracker keeps this screen name for later hits. Events sent afterward by methods
            // that set no screen name, such as logLoginSucceeded, are therefore attributed to this
            // destination.
            tracker.setScreenName(destination);
            tracker.send(
                    new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.Navigation.getName())
                    .build());
        }
    }

    /**
     * The list screens (catalog, collection, diary, news and both comment categories) all send the
     * Firebase event "view_item_list" and are told apart only by "item_category". The Tracker gets
     * a screen view whose screen name equals that category.
     */
    public static void logCatalogViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "catalog");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("catalog");
            // A ScreenViewBuilder hit has no category or action; the screen name set just before
            // is what identifies it.
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId).build());
        }
    }

    public static void logCollectionViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "collection");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("collection");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId).build());
        }
    }

    /**
     * Shortcut for the EPISODES target, which ends up with the category "comments".
     */
    public static void logEpisodesCommentsViewed() {
        logCommentsViewed(WelleliaWebClient.CommentTarget.EPISODES);
    }

    /**
     * Maps the comment target to the category used by both backends: NEWS gives "newscomments",
     * and every other target keeps the default "comments". Switching on a null domain throws a
     * NullPointerException before anything is logged.
     */
    public static void logCommentsViewed(WelleliaWebClient.CommentTarget domain) {
        String category = "comments";
        switch (domain) {
            case NEWS:
                category = "newscomments";
                break;
        }

        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", category);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName(category);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId).build());
        }
    }

    public static void logDiaryViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "diary");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("diary");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId).build());
        }
    }

    public static void logNewsViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "news");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("news");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId).build());
        }
    }

    /**
     * The item screens (diary, episode, news and catalog items) share the Firebase event
     * "view_item", and item_category and the Tracker screen name both name the section. An id of
     * 42 goes to Firebase as the int 42 and to the Tracker as the string "42".
     */
    public static void logDiaryItemViewed(int id, String title) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putString("item_category", "diary");
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            // The screen name is the section, not the item, so on the Tracker an item view differs
            // from the diary list only by its item_id and item_name fields.
            tracker.setScreenName("diary");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId)
                    .set("item_id", Integer.toString(id))
                    .set("item_name", title).build());
        }
    }

    /**
     * Follows the item pattern and adds season and show ids and names under their own keys. The
     * three ids go to Firebase as ints and to the Tracker as decimal strings.
     */
    public static void logEpisodeViewed(int episodeId, int seasonId, int showId, String episodeName, String seasonName, String showName) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", episodeId);
            bundle.putString("item_name", episodeName);
            bundle.putInt("season_id", seasonId);
            bundle.putString("season_name", seasonName);
            bundle.putInt("show_id", showId);
            bundle.putString("show_name", showName);
            bundle.putString("item_category", "episode");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("episode");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId)
                    .set("item_id", Integer.toString(episodeId))
                    .set("item_name", episodeName)
                    .set("season_id", Integer.toString(seasonId))
                    .set("season_name", seasonName)
                    .set("show_id", Integer.toString(showId))
                    .set("show_name", showName)
                    .build());
        }
    }

    public static void logNewsItemViewed(int id, String title) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putString("item_category", "news");
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("news");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId)
                    .set("item_id", Integer.toString(id))
                    .set("item_name", title)
                    .build());
        }
    }

    /**
     * Same shape as the diary and news item methods, with "catalog" as both category and screen
     * name.
     */
    public static void logCatalogItemViewed(int id, String title) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putString("item_category", "catalog");
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("catalog");
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .set(userIdKey, userId)
                    .set("item_id", Integer.toString(id))
                    .set("item_name", title)
                    .build());
        }
    }

    /**
     * Counterpart of logLoginSucceeded: same "login" event, with the "value" parameter false in
     * the bundle and "false" in the Tracker hit.
     */
    public static void logLoginFailed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", false);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.Login.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().send(
                    new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .set("value", Boolean.toString(false))
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.Login.getName())
                    .build());
        }
    }

    /**
     * The sign-up method is fixed to "in_app_button" in both backends, so callers cannot report
     * any other entry point through this method.
     */
    public static void logSignUpClick() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("sign_up_method", "in_app_button");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.SignUp.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().send(
                    new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .set("sign_up_method", "in_app_button")
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.SignUp.getName())
                    .build());
        }
    }

    /**
     * Only Firebase receives the search term. The Tracker gets a bare Search event with the screen
     * name set to "search", which later hits without their own screen name inherit.
     */
    public static void logSearch(String term) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("search_term", term);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("search", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("search");
            tracker.send(
                    new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.Search.getName())
                    .build());
        }
    }

    /**
     * The event parameter is the resource id R.id.action_sign_in, sent as an int to Firebase and
     * as its decimal string to the Tracker.
     */
    public static void logSignInClick() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", R.id.action_sign_in);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.SignIn.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().send(
                    new HitBuilders.EventBuilder()
                    .set(userIdKey, userId)
                    .set("item_id", Integer.toString(R.id.action_sign_in))
                    .setCategory(EventCategory.Action.getName())
                    .setAction(EventType.SignIn.getName())
                    .build());
        }
    }

    /**
     * Firebase keeps the id for the events that follow. No Tracker call is made here, so the id is
     * stored in the static field and attached to each hit explicitly. The field is updated whether
     * or not BoolConstants.TRUE_VALUE holds.
     */
    public static void setUserId(String userId) {
        if (BoolConstants.TRUE_VALUE) {
            WelleliaAndroidApplication.firebaseAnalytics.setUserId(userId);
        }
        AnalyticsTracker.userId = userId;
    }

    /**
     * Mirrors setUserId so that both backends stop carrying the previous id together.
     */
    public static void clearUserId() {
        if (BoolConstants.TRUE_VALUE) {
            WelleliaAndroidApplication.firebaseAnalytics.setUserId("");
        }
        AnalyticsTracker.userId = "";
    }

    /**
     * Must run before any Tracker branch. A later call replaces the application, and so the
     * Tracker, for all subsequent hits.
     */
    public static void setApplication(WelleliaAndroidApplication application) {
        AnalyticsTracker.application = application;
    }

    /**
     * screenName travels as "source" in both backends. Unlike the screen-view methods, this one
     * leaves the Tracker's current screen name unchanged.
     */
    public static void logSubscribeBtnClick(String screenName) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("source",screenName);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventType.SubscribeBtnClick.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userId)
                            .set("source", screenName)
                            .setCategory(EventCategory.Action.getName())
                            .setAction(EventType.SubscribeBtnClick.getName())
                            .build());

        }
    }
}
