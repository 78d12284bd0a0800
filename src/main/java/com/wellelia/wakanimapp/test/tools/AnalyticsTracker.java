package com.wellelia.wakanimapp.test.tools;

import android.os.Bundle;

import app.ui.fragments.BoolConstants;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import wakanimapp.wakanimapp.R;

/**
 * Static helper that reports each event twice. Firebase gets a Bundle when
 * BoolConstants.TRUE_VALUE holds, and the application's Tracker gets a HitBuilders hit when
 * BoolConstants.TRUE_ALIAS holds. The two sides use the same key names ("item_id", "value", and so
 * on) so they can be matched up.
 */
public class AnalyticsTracker {

    /**
     * Read without a null check in every TRUE_ALIAS branch, so setApplication must run before any
     * log call.
     */
    private static WelleliaAndroidApplication application;
    private static String userIdKey = "userId";
    /**
     * Attached to every Tracker hit under "userId". It is empty until setUserId runs and goes back
     * to empty after clearUserId.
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
     * Each label is the event name sent to both Firebase and the Tracker. Renaming a label changes
     * what is reported for that event.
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
     * Each label is the category string attached to Tracker events.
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
     * Unlike the other methods, this one can return early. Ignored codes are listed in
     * ignoredResponseCodes.
     */
    public static void logApiError(int responseCode, String url) {
        if (BoolConstants.TRUE_VALUE) {
            for (int ignoredCode : ignoredResponseCodes) {
                if(responseCode == ignoredCode) {
                    // This return leaves the whole method, so an ignored code such as 304 skips
                    // the Tracker branch too. The filter only applies while TRUE_VALUE holds.
                    // Otherwise every code reaches the Tracker.
                    return;//no log happens
                }
            }
            Bundle bundle = new Bundle();
            // Firebase gets the code as an int, while the Tracker hit below gets it as a string,
            // e.g. 404 becomes "404".
            bundle.putInt("response_code", responseCode);
            bundle.putString("value", url);

            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.ApiError.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .e("response_code", Integer.toString(responseCode))
                    .e("value", url)
                    .i(EventCategory.Networking.getName())
                    .h(EventType.ApiError.getName())
                    .d());
        }
    }

    /**
     * The login string goes into the bundle as "item_name", and the Tracker receives it through j.
     */
    public static void logComment(String login) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", R.id.action_sign_in);
            bundle.putString("item_category", EventCategory.Action.getName());
            bundle.putString("item_name", login);

            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.Comments.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .i(EventCategory.Action.getName())
                    .h(EventType.Comments.getName())
                    .j(login)
                    .d());
        }
    }

    /**
     * Success and failure share the Login event and differ only in "value": true or false in the
     * Bundle, "true" or "false" in the hit.
     */
    public static void logLoginSucceeded() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", true);

            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.Login.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(
                    new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .e("value", Boolean.toString(true))
                    .i(EventCategory.Action.getName())
                    .h(EventType.Login.getName())
                    .d());
        }
    }

    /**
     * Firebase gets the destination in the bundle. The Tracker only receives it through tracker.i
     * before the hit is sent, and the hit itself has no destination field.
     */
    public static void logNavigation(String destination) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("destination", destination);
            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.Navigation.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i(destination);
            tracker.d(
                    new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .i(EventCategory.Action.getName())
                    .h(EventType.Navigation.getName())
                    .d());
        }
    }

    /**
     * The catalog, collection, diary, news and comments list screens all send "view_item_list".
     * They differ only in item_category, which is also the name passed to tracker.i.
     */
    public static void logCatalogViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "catalog");

            WelleliaAndroidApplication.firebaseAnalytics.a("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("catalog");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId).d());
        }
    }

    public static void logCollectionViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "collection");

            WelleliaAndroidApplication.firebaseAnalytics.a("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("collection");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId).d());
        }
    }

    public static void logEpisodesCommentsViewed() {
        logCommentsViewed(WelleliaWebClient.CommentDomain.EPISODES);
    }

    /**
     * Any domain other than NEWS is reported as "comments".
     */
    public static void logCommentsViewed(WelleliaWebClient.CommentDomain domain) {
        String category = "comments";
        switch (domain) {
            case NEWS:
                category = "newscomments";
                break;
        }

        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", category);

            WelleliaAndroidApplication.firebaseAnalytics.a("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i(category);
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId).d());
        }
    }

    public static void logDiaryViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "diary");

            WelleliaAndroidApplication.firebaseAnalytics.a("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("diary");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId).d());
        }
    }

    public static void logNewsViewed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("item_category", "news");

            WelleliaAndroidApplication.firebaseAnalytics.a("view_item_list", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("news");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId).d());
        }
    }

    /**
     * Single-item views send "view_item". Ids are ints in the Bundle but decimal strings in the
     * hit, e.g. 42 becomes "42".
     */
    public static void logDiaryItemViewed(int id, String title) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putString("item_category", "diary");
            WelleliaAndroidApplication.firebaseAnalytics.a("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("diary");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId)
                    .e("item_id", Integer.toString(id))
                    .e("item_name", title).d());
        }
    }

    /**
     * Reports the episode together with its season and show. Each of the three ids is an int in
     * the Bundle and a string in the hit.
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

            WelleliaAndroidApplication.firebaseAnalytics.a("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("episode");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId)
                    .e("item_id", Integer.toString(episodeId))
                    .e("item_name", episodeName)
                    .e("season_id", Integer.toString(seasonId))
                    .e("season_name", seasonName)
                    .e("show_id", Integer.toString(showId))
                    .e("show_name", showName)
                    .d());
        }
    }

    public static void logNewsItemViewed(int id, String title) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putString("item_category", "news");
            WelleliaAndroidApplication.firebaseAnalytics.a("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("news");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId)
                    .e("item_id", Integer.toString(id))
                    .e("item_name", title)
                    .d());
        }
    }

    public static void logCatalogItemViewed(int id, String title) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putString("item_category", "catalog");
            WelleliaAndroidApplication.firebaseAnalytics.a("view_item", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("catalog");
            tracker.d(new HitBuilders.ScreenViewBuilder()
                    .e(userIdKey, userId)
                    .e("item_id", Integer.toString(id))
                    .e("item_name", title)
                    .d());
        }
    }

    /**
     * Same Login event as logLoginSucceeded, with "value" set to false.
     */
    public static void logLoginFailed() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", false);

            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.Login.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(
                    new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .e("value", Boolean.toString(false))
                    .i(EventCategory.Action.getName())
                    .h(EventType.Login.getName())
                    .d());
        }
    }

    /**
     * "sign_up_method" is always "in_app_button", because this is the only sign-up path reported.
     */
    public static void logSignUpClick() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("sign_up_method", "in_app_button");

            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.SignUp.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(
                    new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .e("sign_up_method", "in_app_button")
                    .i(EventCategory.Action.getName())
                    .h(EventType.SignUp.getName())
                    .d());
        }
    }

    /**
     * The search term is sent only to Firebase. The Tracker hit records that a search happened but
     * not what was searched.
     */
    public static void logSearch(String term) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("search_term", term);
            WelleliaAndroidApplication.firebaseAnalytics.a("search", bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            Tracker tracker = application.getTracker();
            tracker.i("search");
            tracker.d(
                    new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .i(EventCategory.Action.getName())
                    .h(EventType.Search.getName())
                    .d());
        }
    }

    /**
     * item_id is the resource id of the sign-in action. logComment sends the same id.
     */
    public static void logSignInClick() {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putInt("item_id", R.id.action_sign_in);

            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.SignIn.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(
                    new HitBuilders.EventBuilder()
                    .e(userIdKey, userId)
                    .e("item_id", Integer.toString(R.id.action_sign_in))
                    .i(EventCategory.Action.getName())
                    .h(EventType.SignIn.getName())
                    .d());
        }
    }

    /**
     * The Firebase call is gated by TRUE_VALUE, but the stored id is updated in every case, so
     * later Tracker hits still carry it.
     */
    public static void setUserId(String userId) {
        if (BoolConstants.TRUE_VALUE) {
            WelleliaAndroidApplication.firebaseAnalytics.c(userId);
        }
        AnalyticsTracker.userId = userId;
    }

    /**
     * "No user" is an empty string on both sides, matching the initial value of userId.
     */
    public static void clearUserId() {
        if (BoolConstants.TRUE_VALUE) {
            WelleliaAndroidApplication.firebaseAnalytics.c("");
        }
        AnalyticsTracker.userId = "";
    }

    /**
     * Call this once during application setup, before any log method whose TRUE_ALIAS branch runs.
     */
    public static void setApplication(WelleliaAndroidApplication application) {
        AnalyticsTracker.application = application;
    }

    /**
     * screenName is reported as "source" in both the Bundle and the hit.
     */
    public static void logSubscribeBtnClick(String screenName) {
        if (BoolConstants.TRUE_VALUE) {
            Bundle bundle = new Bundle();
            bundle.putString("source",screenName);
            WelleliaAndroidApplication.firebaseAnalytics.a(EventType.SubscribeBtnClick.getName(), bundle);
        }
        if (BoolConstants.TRUE_ALIAS) {
            application.getTracker().d(
                    new HitBuilders.EventBuilder()
                            .e(userIdKey, userId)
                            .e("source", screenName)
                            .i(EventCategory.Action.getName())
                            .h(EventType.SubscribeBtnClick.getName())
                            .d());

        }
    }
}
