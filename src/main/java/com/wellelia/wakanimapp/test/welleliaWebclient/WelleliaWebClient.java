/*
 * Android HTTP client for an account and streaming web API. It keeps an access/refresh token pair
 * encrypted in shared preferences and builds URL, form and JSON requests for catalogue, community,
 * notification, statistics, registration and subscription endpoints, running each on an AsyncTask.
 * Public methods go through small wrappers that first reload the token pair into static fields
 * shared by every instance, then start a task class whose onPostExecute hands a ResultCode,
 * message and body to a ResultCallback on the main thread. The GET, PUT, DELETE and token tasks,
 * and the registration POST, also pass the opened connection and the system trust manager built in
 * the constructor to the native process method; a non-zero answer aborts the request. Login and
 * refresh responses are saved as new tokens, and ensureAuthorized reloads the user profile when
 * the stored update time is missing or over an hour old, possibly sending the context Activity to
 * the login screen.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import app.dialogs.DialogHelper;
import app.home2.HomeLauncher;
import app.notifications.NotificationChannelSpec;
import app.notifications.NotificationChecker;
import app.security.SecurityStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.DtrDownloadCompletedModel;
import com.wellelia.wakanimapp.common.models.EpisodeStats;
import com.wellelia.wakanimapp.common.models.RegisterMinimalResult;
import com.wellelia.wakanimapp.common.models.RegisterResult;
import com.wellelia.wakanimapp.common.models.SubscriptionOfferModel;
import com.wellelia.wakanimapp.common.models.SubscriptionPurchaseAndroidModel;
import com.wellelia.wakanimapp.common.models.Support.SupportData;
import com.wellelia.wakanimapp.common.models.SupportConfiguration;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.notifications.FirebaseService;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import app.ui.fragments.BoolConstants;
import data.UserRepository;
import prefs.PrefKeys;
import util.NetworkUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WelleliaWebClient {

    /////////////////////////////************ constants

    // * region url

    // * region domains
    @Keep
    public static  String SecurityStoreUID = "pyumur0D+ejcXhI";

    /**
     * scheme, host and baseUrl are static but not final, and every endpoint below is concatenated
     * from them once, in declaration order, when the class initialises. Reassigning host
     * afterwards would not change any URL already built. savePlaytimeUrl is the one endpoint
     * written out in full, with its own host.
     */
    private static String scheme = "https";
    private static String host = "account.streaming.example";
    private static String baseUrl = scheme + "://" + host;
    // endregion

    private static String clientId = "YOUR_CLIENT_ID";

    private static String clientSecret = "YOUR_CLIENT_SECRET";

    private static String redirectUri = "streamingapp://callback";

    /**
     * responseTypes and scopes already use + in place of spaces because they are concatenated
     * straight into x-www-form-urlencoded bodies without URLEncoder. Passing them through
     * URLEncoder would turn each + into %2B and change the values the token endpoint receives.
     */
    private static String responseTypes = "code+id_token+token";

    private static String scopes = "email+openid+profile+offline_access+read";


    private static String tokenUrl = baseUrl + "/core/connect/token";
    private static String catalogueUrl = baseUrl + "/api/catalogue";
    private static String dtrUrl = baseUrl + "/api/dtr";
    private static String collectionUrl = baseUrl + "/api/collection";
    private static String communityUrl = baseUrl + "/api/community";
    private static String commentsUrl = communityUrl + "/comments";
    private static String newsCommentsUrl = communityUrl + "/newscomments";
    private static String moreCommentsUrl = communityUrl + "/morecomments";
    private static String commentUrl = communityUrl + "/comment";
    private static String addCommentUrl = communityUrl + "/addcomment";
    private static String notifCountUrl = communityUrl + "/notifcountunseen";
    private static String notifUrl = communityUrl + "/notif";
    private static String reviewUrl = catalogueUrl + "/review";
    private static String writeReviewUrl = catalogueUrl + "/writereview";
    private static String randomPlaylistUrl = catalogueUrl + "/randomplaylist";
    private static String similarPlaylistUrl = catalogueUrl + "/similarplaylist";
    private static String continueWatchingUrl = catalogueUrl + "/continuewatching";
    private static String latestEpisodesUrl = catalogueUrl + "/latestepisodes";
    private static String latestFreeEpisodesUrl = catalogueUrl + "/latestfreeepisodes";
    private static String couponsUrl = baseUrl + "/api/coupons";
    private static String couponsVerifyUrl = couponsUrl + "/verify";
    private static String couponsVerifyUnauthUrl = couponsUrl + "/verifyunauthenticated";
    private static String userUrl = baseUrl + "/api/user";
    private static String agendaUrl = baseUrl + "/api/agenda";
    private static String agendaEventsUrl = agendaUrl + "/getevents";
    private static String newsUrl = baseUrl + "/api/news";
    private static String newsByIdUrl = baseUrl + "/api/newsbyid";
    private static String nextEpisodeUrl = baseUrl + "/api/catalogue/nextepisode";
    private static String previousEpisodeUrl = baseUrl + "/api/catalogue/previousepisode";
    private static String episodeUrl = catalogueUrl + "/episode";
    /**
     * The three streaming URLs and the two dtr URLs below end in ?Id= so callers append the
     * numeric id directly. For example, streamingSvodUrl plus 5 gives the episodestreamingsvod
     * path with ?Id=5.
     */
    private static String streamingSvodUrl = catalogueUrl + "/episodestreamingsvod?Id=";
    private static String streamingFreeUrl = catalogueUrl + "/episodestreamingfree?Id=";
    private static String streamingPremUrl = catalogueUrl + "/episodestreamingprem?Id=";
    private static String svodEpisodeUrl = dtrUrl + "/episodesvod?Id=";
    private static String premEpisodeUrl = dtrUrl + "/episodeprem?Id=";
    private static String downloadedUrl = dtrUrl + "/downloaded";
    private static String watchlistUrl = baseUrl + "/api/watchlist";
    private static String supportSendUrl = baseUrl + "/api/support/send";
    private static String supportDebugUrl = baseUrl + "/api/support/debugsession";
    private static String supportConfigUrl = baseUrl + "/api/support/configuration";
    private static String registerClientUrl = baseUrl + "/api/notification/registerclient";
    private static String unregisterClientUrl = baseUrl + "/api/notification/unregisterclient";

    /**
     * Deletion of a continue-watching entry goes to /api/continuewatching/delete, while reading
     * the list uses continueWatchingUrl under /api/catalogue, so the two constants are not
     * interchangeable.
     */
    private static String continueWatchingApiUrl = baseUrl + "/api/continuewatching";

    /**
     * These keys live in the userTokenPrefsName file and hold the encrypted tokens and the plain
     * user id. Renaming a key makes refreshSessionState find nothing there, so any stored session
     * reads as logged out.
     */
    private static String authTokenKey = "authToken_v5";
    private static String refreshTokenKey = "refreshToken_v5";
    private static String currentUserIdKey = "currentUserId_v5";

    /**
     * Key of the encrypted last-update date in the userDataPrefsName file. saveUpdatedDate writes
     * it and the constructor reads it back into lastUserUpdate.
     */
    private static String updatedUserDateKey = "updatedUserDataDate_v5";

    /**
     * Absolute URL on a different host from baseUrl. postEpisodeStats sends to it through putJson,
     * which means the long-token POST path, not the user access token.
     */
    private static String savePlaytimeUrl = "https://api.streaming.example/api/user/saveplaytimeprogress";
    private static String batchPlaytimeUrl = baseUrl + "/api/stats/batchsaveplaytimeprogress";
    private static String validatePinUrl = baseUrl + "/api/pin/validate";
    private static String registerMinimalUrl = baseUrl + "/api/account/registerminimal";
    private static String subscriptionPurchaseUrl = baseUrl + "/api/account/subscriptionpurchaseandroid";
    private static String subscriptionOffersUrl = baseUrl + "/api/account/availablesubscriptionoffersandroid";
    /**
     * Ends with episodeid= so an episode id can be appended directly.
     */
    public static String adsUrl = baseUrl + "/ads?episodeid=";

    // * endregion
    // * region Keys

    public static String userTokenPrefsName = "UserToken_v5";
    /**
     * There are two preference files. The token file is wiped by clearSession and by the logout
     * dialog. The user-data file holds only the last-update date and is left in place by both.
     */
    public static String userDataPrefsName = "UpdatedUserData_v5";

    /**
     * Header names sent by every task. The values are the device manufacturer, device model, OS
     * release plus a version-code name, a fixed app version string, and the default locale's
     * language.
     */
    public static String headerDeviceType = "X-DeviceType";
    public static String headerDeviceVersion = "X-DeviceVersion";
    public static String headerSoftwareVersion = "X-SoftwareVersion";
    public static String headerAppVersion = "X-AppVersion";
    public static String headerDebug = "X_DEBUG";
    public static String headerAcceptLanguage = "Accept-Language";
    /**
     * This header is sent with an empty value, and only when BoolConstants.TRACER_ACTIVE is true.
     */
    public static String headerWsz = "WSZ";

    public static String headerHToken = "X-HToken";
    public static String headerHTokenForge = "X-HToken-Forge";


    // * endregion

    /////////////////////////////************ fields


    public static String TAG = "WelleliaWebClient";

    /**
     * 60 * 1000 = 60000 ms. Each task applies this value separately as the connect timeout and as
     * the read timeout. A timeout throws inside doInBackground and comes back as
     * NETWORK_UNAVAILABLE carrying the exception message.
     */
    private static Integer timeoutMillis = (60 * 1000);

    /**
     * Built by the constructor around the system default X509 trust manager and handed unchanged
     * to the native process call. It stays null when the trust manager factory cannot be
     * initialised.
     */
    private X509TrustManagerExtensions trustExtensions =  null;

    /**
     * accessToken and refreshToken are static, so every client instance sees the same pair. The
     * request wrappers reload them from preferences before each call, and saveTokens overwrites
     * them after a login or refresh. isLoggedIn reads them without reloading.
     */
    private static String accessToken;

    private static  String refreshToken;

    private Context context;
    private WelleliaAndroidApplication application;
    private SecurityStore tokenCrypto;
    /**
     * Set from the stored user id, or decoded from the access token's sub claim when no id is
     * stored. Rewritten on every refreshSessionState.
     */
    private String userId = null;
    /**
     * Null until the constructor reads a stored date or applyUserData stores a profile.
     * ensureAuthorized treats null as stale and asks for a profile refresh.
     */
    private Date lastUserUpdate = null;
    /**
     * When true, redirectToLogin and redirectToInvalidAccount do nothing, so this client never
     * finishes its Activity through them.
     */
    private boolean loginPromptEnabled = false;


    /**
     * Public Gson that reads and writes Date fields through GsonUTCDateAdapter. The methods in
     * this class build plain new Gson() instances for their own serialisation and parsing instead.
     */
    public final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
    /**
     * Holds the last token delivered by Firebase Messaging in registerFcmToken.
     */
    private String fcmToken = null;

    public static SupportConfiguration supportConfiguration;



    //--------------------
    //messages
    //---------------------
    public static String msgSaveTokenFailed = "Fail to save token";
    private static String msgBadRequest = "Bad request";
    /**
     * Concatenating HTTP_UNAUTHORIZED appends 401 to the text. This message accompanies every 401
     * result, including the ones produced without a request when no token is available.
     */
    private static String msgSecurityError = "Erreur de sécurité " + HttpsURLConnection.HTTP_UNAUTHORIZED;
    private static String msgNetworkError = "Erreur de réseau : ";
    private static String msgForbidden = "Forbidden : ";
    private static String msgNotModified = "Not modified : ";
    private static String msgNoContent = "No content : ";

    static {
        // Runs once when the class is first initialised, before any instance exists, and binds the
        // native process and forge methods. If the library cannot be loaded, class initialisation
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("sanitizer");

    }
    /////////////////////////////************ ctor
    public enum CommentTarget{
        /**
         * addComment sends target.ordinal() as CommunityType, so the declaration order is the wire
         * value: NEWS 0, EPISODES 1, SHOWITEM 2, SHOWS 3, FORUM 4, USERPROFILE 5, PODCASTEPISODE
         * 6. Inserting or reordering constants changes what the server receives.
         */
        NEWS, EPISODES, SHOWITEM, SHOWS, FORUM, USERPROFILE, PODCASTEPISODE
    }

    /**
     * The tasks map HTTP 401, 400, 403, 304 and 204 to dedicated codes, and any other status or
     * exception to NETWORK_UNAVAILABLE. On a 200, GEORESTRICTED, RESTRICTINGSHARING and, for GET,
     * SUBSCRIPTION_EXCEPTION replace OK. PRE_EXEC_FAILED comes only from registerAccount when the
     * form body cannot be built.
     */
    public enum ResultCode{
        OK, NETWORK_UNAVAILABLE, NETWORK_STATUS_CODE_401, NETWORK_BAD_REQUEST,
        NETWORK_STATUS_CODE_OTHER, NETWORK_IS_GEORESTRICTED,
        NETWORK_IS_RESTRICTINGSHARING, NETWORK_FORBIDDEN, NETWORK_NOTMODIFIED,
        NETWORK_NOCONTENT, PRE_EXEC_FAILED, SUBSCRIPTION_EXCEPTION
    }


    /**
     * Uses loginPromptEnabled false, so this client's redirect methods stay active.
     */
    public WelleliaWebClient(Context context) {
        this(context, false);
    }

    /**
     * getApplicationContext must return a WelleliaAndroidApplication or the cast throws
     * ClassCastException. Several methods later cast this context to Activity, so a non-Activity
     * context only suits the calls that never reach those casts.
     */
    public WelleliaWebClient(Context context, boolean loginPromptEnabled) {
        this.context = context;
        application = (WelleliaAndroidApplication) this.context.getApplicationContext();
        this.loginPromptEnabled = loginPromptEnabled;
        tokenCrypto = new SecurityStore(this.context);
        // Must follow the SecurityStore creation on the previous line, because refreshSessionState
        // decrypts the stored tokens with it.
        this.refreshSessionState();
        //preferences getting updated date
        SharedPreferences settings = this.context.getSharedPreferences(WelleliaWebClient.userDataPrefsName, Context.MODE_PRIVATE);
        String encrptedDateText = settings.getString(WelleliaWebClient.updatedUserDateKey, null);
        // The pattern has no zone and the formatter keeps the default time zone. saveUpdatedDate
        // writes with the same pattern and zone, so the round trip agrees, but milliseconds are
        // dropped.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if(encrptedDateText != null){
            try {
                // From API 18 the date is stored Base64-encoded and encrypted; below that it is
                // plain text. If initKeyStore fails, lastUserUpdate stays null and the first
                // authorised GET triggers a profile refresh.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if(tokenCrypto.initKeyStore()){
                        this.lastUserUpdate = formatter.parse(tokenCrypto.decrypt(this.context , Base64.decode(encrptedDateText.getBytes("UTF-8"), Base64.DEFAULT)));

                    }

                } else{
                    this.lastUserUpdate = formatter.parse(encrptedDateText);
                }
            } catch (UnsupportedEncodingException e) {
                System.err.println(e);
            } catch (ParseException e) {
                e.printStackTrace();
            }catch (Exception e){
                // Any other failure, such as a decrypt error, also leaves the date unknown, which
                // ensureAuthorized treats as stale.
                this.lastUserUpdate = null;

            }

        }
        //Initialize certificate sanitizer
        TrustManagerFactory trustManagerFactory = null;
        // Builds the trust check handed to the native sanitizer from the device's default trust
        // store, with no key store of its own.
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null /* By passing null, we request the default Trust Manager */);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Failed to find trustManagerFactory.");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG, "Failed to initialize trustManagerFactory.");
            e.printStackTrace();
            // This early return leaves trustExtensions null. The tasks still pass that null to the
            // native process call.
            return;
        }
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        X509TrustManager systemDefaultTrustManager = null;
        // Takes the first X509TrustManager the factory returns and ignores any others.
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                systemDefaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        trustExtensions = new X509TrustManagerExtensions(systemDefaultTrustManager);
    }


    /////////////////////////////************ JNI Members
    @Keep
    public static native int process(String path, Object connection, Object trustExtensions);
    @Keep
    public static native String forge(String path, String wsz, String key, String secret);



    /////////////////////////////************ methods
    public boolean isLoggedIn(){
        // Reads only the static pair and does not reload preferences. After clearSession, the pair
        // keeps its old values until some call runs refreshSessionState.
        return accessToken != null && refreshToken != null;
    }



    /**
     * The context must be an Activity. The Intent carries the current Activity's class under
     * activity_class_on_login and the account-invalid message. The current screen is then finished
     * with a fade transition.
     */
    public void redirectToInvalidAccount(){
        if(!loginPromptEnabled){
            Activity activity = (Activity) this.context;
            Intent i = new Intent(activity, RegisterLoginActivity.class);
            i.putExtra("activity_class_on_login", activity.getClass());
            i.putExtra("message_account_invalid", activity.getResources().getString(wakanimapp.wakanimapp.R.string.message_account_invalid));
            activity.startActivity(i);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Only a live Activity gets the dialog. On confirm, storage is cleared only when the
     * repository holds a user for the current id (getUserId reloads it from preferences).
     * Navigation then uses this client's context, not the activity argument, unless that argument
     * is already the login screen.
     */
    public void showLogoutDialog(final Activity activity){
        if(activity != null && !activity.isFinishing()){
            DialogHelper.createLockedOutDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    UserRepository uRepo = UserRepository.getInstance(activity);
                    if(uRepo.getUser(getUserId()) != null){
                        SharedPreferences pref = activity.getSharedPreferences(userTokenPrefsName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.clear();
                        edit.commit();
                        unregisterFcmToken();
                        uRepo.clear();
                    }

                    if(!(activity instanceof RegisterLoginActivity)){
                        Activity current = (Activity) context;
                        Intent intent = new Intent(current, RegisterLoginActivity.class);
                        current.startActivity(intent);
                        current.finish();
                        current.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }).show();
        }

    }

    /**
     * Same flow as redirectToInvalidAccount without the message extra. It passes the current class
     * under activity_class_on_login, finishes the Activity and fades.
     */
    public void redirectToLogin(){
        if(!loginPromptEnabled){
            Activity activity = (Activity) this.context;
            Intent i = new Intent(activity, RegisterLoginActivity.class);
            i.putExtra("activity_class_on_login", activity.getClass());
            activity.startActivity(i);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    /**
     * Saves the tokens of a token response, encrypted, in shared preferences.
     * @param context context used for the encryption
     * @param responseJson token response body
     */
    private synchronized boolean saveTokens(Context context, String responseJson) {
        // If either key store step fails, this returns false before the statics are touched.
        // Otherwise it reads access_token and refresh_token, takes the user id from the sub claim
        // of the access token's middle dot-separated segment, decoded URL-safe Base64, then
        // encrypts and persists all three.
        if (tokenCrypto.initKeyStore() && tokenCrypto.ensureWrappedKey()) {
            String newAuthToken = "";
            String newRefreshToken = "";
            String userId = "" ;
            try {
                JSONTokener parser = new JSONTokener(responseJson);
                Object nxt = parser.nextValue();
                if (nxt instanceof JSONObject) {
                    JSONObject authJson = (JSONObject) nxt;
                    newAuthToken = authJson.getString("access_token");
                    newRefreshToken = authJson.getString("refresh_token");
                    // A token with no dot throws ArrayIndexOutOfBoundsException, which this
                    // method's JSONException handler does not catch. It reaches the calling task's
                    // catch and comes back as NETWORK_UNAVAILABLE. Unlike refreshSessionState, no
                    // Base64 padding is restored here.
                    byte[] tokenData = Base64.decode(newAuthToken.split("\\.")[1], Base64.URL_SAFE);
                    String tokenJSON = new String(tokenData);
                    JSONTokener tokenParser = new JSONTokener(tokenJSON);
                    nxt = tokenParser.nextValue();
                    JSONObject tokenObject = (JSONObject) nxt;
                    userId = tokenObject.getString("sub");
                }
            } catch (JSONException ex) {
                System.err.println(ex);
            }
            // The in-memory session switches before encryption succeeds. When this method returns
            // false, the login and refresh tasks reset the crypto store and clear the preference
            // file.
            accessToken = newAuthToken;
            refreshToken = newRefreshToken;
            this.userId = userId;
            try {
                newAuthToken = tokenCrypto.encrypt(context, newAuthToken.getBytes("UTF-8"));
                newRefreshToken = tokenCrypto.encrypt(context, newRefreshToken.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                System.err.println(ex);
            }
            // Either encryption returning null makes the save fail with nothing written.
            if (newAuthToken != null && newRefreshToken != null) {
                SharedPreferences settings  = this.context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(WelleliaWebClient.authTokenKey, newAuthToken);
                editor.putString(WelleliaWebClient.refreshTokenKey, newRefreshToken);
                // The user id is written as plain text, unlike the two tokens.
                editor.putString(WelleliaWebClient.currentUserIdKey, userId);
                editor.commit();
                return true;
            }
            return false;
        }
        return false;
    }

    private void saveUpdatedDate(Context context, Date date){
        // The field is set first, so ensureAuthorized stops asking for refreshes even if
        // persisting fails. On API 18+ the results of the key store calls are ignored, and an
        // encoding failure stores an empty string.
        this.lastUserUpdate = date;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            tokenCrypto.initKeyStore();
            tokenCrypto.ensureWrappedKey();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String dateText = formatter.format(date);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                dateText = tokenCrypto.encrypt(context, dateText.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                System.err.println(ex);
                dateText = "";
            }
        }

        SharedPreferences settings  = this.context.getSharedPreferences(WelleliaWebClient.userDataPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(WelleliaWebClient.updatedUserDateKey, dateText);
        editor.commit();
    }

    /**
     * Stores the user described by the user endpoint's response.
     */
    private synchronized void applyUserData(String userJsonText) {
        // Expects a JSON object whose public field is itself JSON text. getString("public") throws
        // when that field is missing; the catch below then skips saving, lastUserUpdate keeps its
        // old value, and the next ensureAuthorized asks again.
        try {
            JSONTokener parser = new JSONTokener(userJsonText);
            Object nxt = parser.nextValue();
            if (nxt instanceof JSONObject) {
                JSONObject userJson = (JSONObject) nxt;
                UserRepository uRepo = UserRepository.getInstance(context);
                JSONObject publicJson = new JSONObject(userJson.getString("public"));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Tokens are reloaded from preferences so the User record keeps the encrypted
                // strings, while the statics hold the decrypted ones. userId is overwritten with
                // the stored id.
                SharedPreferences settings = context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
                String encryptedToken = settings.getString(authTokenKey, null);
                String encryptedRefreshToken = settings.getString(refreshTokenKey, null);
                this.userId = settings.getString(currentUserIdKey, null);
                if (encryptedToken != null && encryptedRefreshToken != null && this.userId != null) {
                    try {
                        if (tokenCrypto.initKeyStore()) {
                            accessToken = tokenCrypto.decrypt(context, Base64.decode(encryptedToken.getBytes("UTF-8"), Base64.DEFAULT));
                            refreshToken = tokenCrypto.decrypt(context, Base64.decode(encryptedRefreshToken.getBytes("UTF-8"), Base64.DEFAULT));
                        }
                    } catch (UnsupportedEncodingException ex) {
                        System.err.println(ex);
                    }
                }
                String svodEndDate;
                // A JSON null read with getString arrives as the text null, so the absent key and
                // an explicit null both reach the epoch fallback below.
                if (userJson.has("svodEndDateUtc")) {
                    svodEndDate = userJson.getString("svodEndDateUtc");
                } else {
                    svodEndDate = "null";
                }
                // A missing or "null" end date is replaced with the epoch, formatted and parsed
                // back in UTC, so it lies in the past.
                if (svodEndDate == null || svodEndDate.equals("null")) {
                    svodEndDate = formatter.format(new Date(0));
                }
                // Each absent key falls back to a default: empty strings, account type 0 and false
                // booleans. IsTrialAvailable is read with a capital I; for GET responses with
                // X-Country CA, GetRequestTask has already set it to false.
                User user = new User(publicJson.has("userId") ? publicJson.getString("userId") : "",
                        publicJson.has("avatar") ? publicJson.getString("avatar") : "",
                        Integer.valueOf(userJson.has("accountType") ? userJson.getInt("accountType") : 0),
                        userJson.has("isSVODAvailable") ? userJson.getBoolean("isSVODAvailable") : false,
                        formatter.parse(svodEndDate),
                        publicJson.has("displayName") ? publicJson.getString("displayName") : "",
                        encryptedToken,
                        encryptedRefreshToken,
                        publicJson.has("createdDate") ? publicJson.getString("createdDate") : "",
                        userJson.has("isModerator") ? userJson.getBoolean("isModerator") : false,
                        userJson.has("userHasBought") ? userJson.getBoolean("userHasBought") : false,
                        userJson.has("isLocked") ? userJson.getBoolean("isLocked") : false,
                        userJson.has("secret") ? userJson.getString("secret") : "",
                        userJson.has("IsTrialAvailable") ? userJson.getBoolean("IsTrialAvailable") : false);
                uRepo.saveUser(user);
                // The long token is kept in a static on the application and used by
                // postWithLongToken. It is replaced only when the response carries one, so an
                // older value otherwise stays.
                if (userJson.has("apiLongToken")) {
                    WelleliaAndroidApplication.apiLongToken = userJson.getString("apiLongToken");
                }
                if (user.getUserId() != null && user.getUserId().length() > 0) {
                    FirebaseCrashlytics.getInstance().setCustomKey("userId", user.getUserId());
                    WelleliaAndroidApplication.firebaseAnalytics.setUserId(user.getUserId());
                    String accountType;
                    // The SVOD check wins over purchase. A user with a valid SVOD who has also
                    // bought content is reported as SVOD; one with only purchases as PREMIUM;
                    // everyone else as FREE.
                    if (user.isAccountValidSVOD()) {
                        accountType = "SVOD";
                    } else if (user.userHasBought()) {
                        accountType = "PREMIUM";
                    } else {
                        accountType = "FREE";
                    }
                    WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("AccountType", accountType);
                }
                // The update time is stored only after the whole profile was parsed and saved, so
                // a parse failure leaves the next ensureAuthorized free to retry.
                saveUpdatedDate(context, new Date());
            }
        } catch (JSONException e) {
            System.err.println(e);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the token file is cleared. The static pair and userId keep their values until the next
     * refreshSessionState finds the keys missing and sets both tokens to null.
     */
    public void clearSession(){
        SharedPreferences settings  = this.context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Called before every request wrapper and by getUserId, so each call re-reads preferences and
     * decrypts. This keeps instances in step with a login or logout made through another instance.
     */
    private synchronized void refreshSessionState() {
        Context prefs_context = this.context;
        SharedPreferences settings  = prefs_context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
        String encryptedToken = settings.getString(authTokenKey, null);
        String encryptedRefreshToken = settings.getString(refreshTokenKey, null);
        this.userId = settings.getString(currentUserIdKey, null);
        // Both encrypted values must exist; if either is missing, both statics become null. If
        // initKeyStore fails, the statics keep whatever they held before.
        if(encryptedToken != null && encryptedRefreshToken != null){
            try {
                if(tokenCrypto.initKeyStore()) {
                    accessToken = tokenCrypto.decrypt(prefs_context, Base64.decode(encryptedToken.getBytes("UTF-8"), Base64.DEFAULT));
                    refreshToken = tokenCrypto.decrypt(prefs_context, Base64.decode(encryptedRefreshToken.getBytes("UTF-8"), Base64.DEFAULT));
                }
            } catch (UnsupportedEncodingException ex) {
                System.err.println(ex);
            }
        }else{
            refreshToken = null;
            accessToken = null;

        }
        // Fallback for sessions stored without a user id. The id is rebuilt from the sub claim in
        // the middle segment of the access token.
        if(this.userId == null && accessToken != null) {
            String payload = accessToken.split("\\.")[1];
            // restore the Base64 padding stripped from the token payload
            while (payload.length() % 4 != 0) {
                payload = payload + "=";
            }
            // Example of the padding step above: a 10-character payload gets two = to reach 12, an
            // 11-character one gets one, and a 12-character one gets none.
            byte[] tokenData = Base64.decode(payload, Base64.URL_SAFE);
            String tokenJSON = new String(tokenData);
            try {
                JSONTokener tokenParser = new JSONTokener(tokenJSON);
                Object test = tokenParser.nextValue();
                JSONObject tokenObject = (JSONObject) test;
                this.userId = tokenObject.getString("sub");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a refresh_token form body with a fresh random nonce and state on each call. The
     * refresh token is inserted without URL encoding, and a null token becomes the text null.
     * TokenRefreshTask saves the new pair before the callback runs.
     */
    final void refreshAccessToken(ResultCallback callback) {
        String nonce = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();
        String encodedRedirectUri = "";
        String requestBody = "";
        try {
            encodedRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            System.err.println(ex);
        }


        requestBody = "client_id=" + clientId + "&grant_type=refresh_token&refresh_token=" + refreshToken + "&response_type=" + responseTypes + "&client_secret=" + clientSecret + "&scope=" + scopes + "&redirect_uri=" + encodedRedirectUri + "&nonce=" + nonce + "&state=" + state;
        new TokenRefreshTask(this.context, callback).execute(requestBody);
    }
    /**
     * Package-visible, static, and returns the current static token without reloading preferences.
     */
    static String getAccessToken(){
        return accessToken;
    }

    /**
     * Passes the body only on OK. Every other status, including georestriction or sharing
     * restriction on a 200, arrives with a null body.
     */
    private static void notifyResult(ResultCallback callback, ResultCode status, String message, String body){
        if(status != ResultCode.OK) {
            callback.onResult(status, message, null);
        } else {
            callback.onResult(status, message, body);
        }
    }

    /**
     * Same logic as notifyResult: the body is forwarded only when the status is OK.
     */
    private static void notifyVoidResult(ResultCallback callback, ResultCode status, String message, String body){
        if(status != ResultCode.OK) {
            callback.onResult(status, message, null);
        } else {
            callback.onResult(status, message, body);
        }
    }

    /**
     * Any non-OK status or an empty body yields a RegisterMinimalResult marked Fail with a fixed
     * message. A non-empty OK body is parsed with a plain Gson and always reported as OK.
     */
    private static void notifyRegister(DataCallback callback, ResultCode status, String message, String body){
        if (status != ResultCode.OK || body == null || body.equals("")) {
            RegisterMinimalResult registerResult = new RegisterMinimalResult();
            registerResult.setStatus(RegisterResult.Fail);
            callback.onData(status, "Failed to register.", registerResult);
            return;
        }
        Gson gson = new Gson();
        RegisterMinimalResult registerResult = gson.fromJson(body, RegisterMinimalResult.class);
        callback.onData(ResultCode.OK, null, registerResult);
    }

    /**
     * Always calls back with a list, never null. The list is empty when the body is null or cannot
     * be parsed, the parse error goes to Crashlytics, and the original status is passed through
     * even when it is not OK.
     */
    private static void notifyOffers(DataCallback<List<SubscriptionOfferModel>> callback, ResultCode status, String message, String body){
        List<SubscriptionOfferModel> subscriptionOffers = new ArrayList<>();
        if(body != null) {
            try {
                Gson gson = new Gson();
                SubscriptionOfferModel[] offersArray = gson.fromJson(body, SubscriptionOfferModel[].class);
                subscriptionOffers = Arrays.asList(offersArray);
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse list of offers.");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        callback.onData(status, message, subscriptionOffers);
    }

    /**
     * Like notifyResult, but NETWORK_NOCONTENT also counts as success, so a 204 reaches the caller
     * with its status and body.
     */
    private static void notifyPostResult(ResultCallback callback, ResultCode status, String message, String body){
        if(status != ResultCode.OK && status != ResultCode.NETWORK_NOCONTENT) {
            callback.onResult(status, message, null);
        } else {
            callback.onResult(status, message, body);
        }
    }


    // * region get methods
    private void getRequest(String url, ResultCallback callback) {
        // Every GET through this method first runs ensureAuthorized, which may start a profile
        // refresh next to the actual request.
        getAuthorizedRequest(url, callback, true);
    }




    /**
     * Order matters: ensureAuthorized may start refreshUserData, then the token is reloaded and
     * read. The request's result is wrapped in GetRequestCallback together with this client, the
     * caller's callback and the URL.
     */
    private void getAuthorizedRequest(String url, ResultCallback callback, boolean authorizedCheck) {
        if(authorizedCheck){
            ensureAuthorized();
        }
        refreshSessionState();
        getAsync(url, accessToken, new GetRequestCallback(this, callback, url));
    }

    /**
     * Package-visible and takes an explicit token. A null token answers 401 at once on the calling
     * thread without touching the network; otherwise the task receives the URL and token as its
     * two parameters.
     */
    final void getAsync(String url, String token, ResultCallback callback) {
        if (token == null) {
            callback.onResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
        } else {
            new GetRequestTask(this.context, callback).execute(url, token);
        }
    }

    /**
     * Reloads the token but skips ensureAuthorized. The result goes through OneArgRetryCallback
     * with this client, the URL and the caller's callback.
     */
    private void deleteRequest(String url, ResultCallback callback) {
        refreshSessionState();
        deleteAsync(url, accessToken, new OneArgRetryCallback(this, url, callback));

    }

    final void deleteAsync(String url, String token, ResultCallback callback) {
        if (token == null) {
            callback.onResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
        } else {
            new DeleteRequestTask(this.context, callback).execute(url, token);
        }
    }

    // * endregion

    private void postJson(String url, String json, ResultCallback callback){
        // JSON POST authenticated with the user access token, sent through postWithToken.
        postWithToken(url, "application/json", json, callback);

    }

    /**
     * Sends the long token as the whole Authorization value, with no prefix added.
     */
    private void postLongToken(String url, String contentType, String body, String bearerToken, ResultCallback callback){
        new PostBodyRequestTask(this.context, callback).execute(url, contentType, body, bearerToken);
    }

    /**
     * When apiLongToken is null or empty, nothing is sent and the callback is never called. A 401
     * is dropped by the wrapper, so callers hear only other outcomes.
     */
    private void postWithLongToken(String url, String contentType, String body, final ResultCallback callback){
        String long_Token = WelleliaAndroidApplication.apiLongToken;
        if(long_Token != null && !long_Token.isEmpty()) {
            ResultCallback callbackTemp = new ResultCallback() {
                @Override
                public void onResult(ResultCode status, String message, String body) {
                    // 401 answers to long-token requests are not passed on
                    if (status != ResultCode.NETWORK_STATUS_CODE_401) {
                        callback.onResult(status, message, body);
                    }
                }
            };

            postLongToken(url, contentType, body, long_Token, callbackTemp);
        }
    }

    // * region post methods
    private void postWithToken(String url, String contentType, String body, ResultCallback callback){
        // Reloads the token and sends through postAuthenticated. AuthRetryCallback receives this
        // client plus the URL, content type and body.
        refreshSessionState();
        postAuthenticated(url, contentType, body, accessToken, new AuthRetryCallback(this, url, contentType, body, callback));
    }

    /**
     * No user token: the fourth task parameter is null, and PostRequestTask concatenates it after
     * Bearer.
     */
    private void postAnonymous(String url, String contentTyp, String body, ResultCallback callback){
        new PostRequestTask(this.context, callback).execute(url, contentTyp, body, null);
    }


    /**
     * Package-visible and takes an explicit token. A null token answers 401 synchronously instead
     * of starting a task.
     */
    final void postAuthenticated(String url, String contentTyp, String body, String accessToken, ResultCallback callback){
        if(accessToken == null){
            callback.onResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
        } else {
            new PostRequestTask(this.context, callback).execute(url, contentTyp, body, accessToken);
        }
    }
    // * endregion

    // * region update methods
    private void putJson(String url, String json, ResultCallback callback){
        // Despite the name, this sends a POST authenticated with the application long token
        // through PostBodyRequestTask.
        postWithLongToken(url, "application/json", json, callback);
    }
    /**
     * Despite the name, this sends a PUT authenticated with the user access token through
     * putWithToken.
     */
    private void postAuthJson(String url, String json, ResultCallback callback){
        putWithToken(url, "application/json", json, callback);
    }





    /**
     * Reloads the token and sends a PUT. ThreeArgRetryCallback receives this client, the URL,
     * content type, body and the caller's callback.
     */
    private void putWithToken(String url, String contentType, String body, ResultCallback callback) {
        refreshSessionState();
        putAuthenticated(url, contentType, body, accessToken, new ThreeArgRetryCallback(this, url, contentType, body, callback));
    }

    /**
     * Package-visible and takes an explicit token. A null token answers 401 synchronously;
     * otherwise PutRequestTask receives URL, content type, body and token in that order.
     */
    final void putAuthenticated(String url, String contentType, String body, String accessToken, ResultCallback callback) {
        if(accessToken == null){
            callback.onResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
        } else {
            new PutRequestTask(this.context, callback).execute(url, contentType, body, accessToken);
        }
    }
    // * endregion


    // * region Api Methods

    /**
     * Refreshes the user data when the last update is older than one hour.
     */
    public void ensureAuthorized(){
        Date userDate = getLastUserUpdate();
        // 3600000 ms = 60 * 60 * 1000. For example, a last update at 10:00:00 and a check at
        // 11:00:01 differ by 3601000, so a refresh starts. Until a response stores the new date,
        // each GET through getRequest starts another refresh.
        if(userDate == null || new Date().getTime() - userDate.getTime() > 3600000L){
            refreshUserData(new ResultCallback() {
                @Override
                public void onResult(ResultCode status, String message, String body) {
                    // Non-OK results are ignored, and without a network refreshUserData never
                    // calls back. Only a successful refresh can lead to the login screen, the
                    // logout dialog or the invalid-account screen.
                    if(status == ResultCode.OK){
                        UserRepository uRepo = UserRepository.getInstance(context);
                        User user = uRepo.getUser(getUserId());

                        if(user == null){
                            redirectToLogin();
                            return;
                        }

                        if (user.isLocked()) {
                            showLogoutDialog((Activity) context);

                        } else if (!new HomeLauncher((Activity) context).logout(WelleliaWebClient.this)) {
                            redirectToInvalidAccount();
                        }
                    }
                }
            });
        }
    }

    public String getUserId(){
        // Each call reloads preferences and decrypts both tokens, so calling it in a loop costs a
        // key store round trip every time.
        this.refreshSessionState();
        return this.userId;
    }


    public Date getLastUserUpdate(){
        return this.lastUserUpdate;
    }

    public void getCatalogue(final ResultCallback callback) {
        // Like most wrappers in this class, this forwards the body only on OK. A 200 flagged as
        // georestricted or sharing-restricted arrives with a null body.
        getRequest(catalogueUrl, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getCollection(final ResultCallback callback) {
        // Same OK-only forwarding, for the collection endpoint.
        getRequest(collectionUrl, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getComments(CommentTarget target, Integer id, Integer originalDditionDate, final ResultCallback callback){
        // Only NEWS switches to the news comments endpoint; every other target uses the generic
        // one, and the target itself is not sent. For example, id 12 and ddf 0 give
        // comments?id=12&ddf=0. A null Integer fails on unboxing.
        String url = commentsUrl;
        switch(target) {
            case NEWS:
                url = newsCommentsUrl;
                break;
            default:
                break;
        }
        url += "?id=" + Integer.toString(id)
                + "&ddf=" + Integer.toString(originalDditionDate)
        ;
        getRequest(url, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if (status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getNewsFeed(Integer pageNumber, final ResultCallback callback){
        // The page is appended unchecked; a null page becomes page=null in the URL.
        String url = notifUrl;
        url += "?page="+pageNumber;
        getRequest(url, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getCommentsPage(Integer idColumn, Integer pageNumber, Integer originalDditionDate, Integer selectedSpoilerLevel, final ResultCallback callback){
        // Example: idColumn 8, page 2, ddf 0 and spoiler level 3 give
        // morecomments?did=8&p=2&ddf=0&spid=3. A null or zero spoiler level leaves spid out.
        String url = moreCommentsUrl;
        url += "?did=" + Integer.toString(idColumn)
                + "&p=" + Integer.toString(pageNumber)
                + "&ddf=" + Integer.toString(originalDditionDate);
        if (selectedSpoilerLevel != null && selectedSpoilerLevel > 0) {

            url += "&spid=" + Integer.toString(selectedSpoilerLevel);
        }
        getRequest(url, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }



    public void getContinueWatching(final ResultCallback callback) {
        // Reads the list from the catalogue continuewatching path; deletion uses
        // continueWatchingApiUrl instead.
        getRequest(continueWatchingUrl, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void loginWithPassword(String email, String password){
        // A null callback makes the login task cast the client's context to ResultCallback. The
        // context passed to the constructor must then implement it.
        loginPassword(email, password, null);
    }

    public void loginPassword(String email, String password, ResultCallback callback) {
        String nonce = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();
        String encodedRedirectUri = "";
        String encodedUser = "";
        String encodedPassword = "";
        String requestBody = "";


        try {
            // The redirect URI is encoded; if that failed, it would stay empty while the body is
            // still sent.
            encodedRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            System.err.println(ex);
        }
        try {
            encodedUser = URLEncoder.encode(email, "UTF-8");
            encodedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError("UTF-8 is unknown");
        }
        requestBody = "client_id=" + clientId + "&grant_type=password&response_type=" + responseTypes + "&client_secret=" + clientSecret + "&username=" + encodedUser + "&password=" + encodedPassword + "&scope=" + scopes + "&redirect_uri=" + encodedRedirectUri + "&nonce=" + nonce + "&state=" + state;
        // A given callback is used directly. Otherwise the one-argument task constructor casts the
        // context to ResultCallback.
        if(callback != null) {
            new PasswordLoginTask(context, callback).execute(requestBody);
        }else{
            new PasswordLoginTask(this.context).execute(requestBody);
        }
    }

    public void getWatchlist(final ResultCallback callback) {
        // Same OK-only forwarding, for the watchlist endpoint.
        getRequest(watchlistUrl, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void refreshUserData(final ResultCallback callback) {
        // Without a network the method returns silently and the callback is never invoked.
        new NetworkUtils(this.context);
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            // The false flag skips ensureAuthorized. ensureAuthorized itself calls this method
            // while lastUserUpdate is still old, so passing true would start another refresh from
            // every refresh without end.
            getAuthorizedRequest(userUrl, new ResultCallback() {
                public void onResult(ResultCode status, String message, String body) {
                    if(status != ResultCode.OK) {
                        callback.onResult(status, message, null);
                    } else if (body == null) {
                        callback.onResult(ResultCode.NETWORK_STATUS_CODE_OTHER, message, null);
                    } else {
                        // The profile is stored before the callback runs, so ensureAuthorized's
                        // repository lookup sees the fresh user and lock state.
                        applyUserData(body);
                        callback.onResult(status, message, body);

                    }
                }
            }, false);
        }

    }

    public void getShow(Integer showId, final ResultCallback callback) {
        // Always requests the plain show path from the collection, never the bundle variant.
        getShowDetails(showId, false, callback);
    }

    public void getShowOrBundle(Integer bundleOrShowId, final ResultCallback callback) {
        // Always requests the plain show path from the catalogue, never the bundle variant.
        getShowWithBundle(bundleOrShowId, false, callback);
    }

    public void getShowDetails(Integer showId, boolean id, final ResultCallback callback) {
        // Example: showId 42 with id true requests the collection path showWithCCBundle?Id=42;
        // with false, show?Id=42. A null showId appears as null in the URL.
        getRequest(collectionUrl + "/show" + ((id) ? "WithCCBundle" : "") + "?Id="+showId, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getShowWithBundle(Integer showId, boolean id, final ResultCallback callback) {
        // Same path scheme as getShowDetails, but under the catalogue URL. The lambda forwards
        // through notifyVoidResult, which drops the body on any non-OK status.
        getRequest(catalogueUrl + "/show" + ((id) ? "WithCCBundle" : "") + "?Id="+showId, (status, message, body) -> notifyVoidResult(callback, status, message, body));

    }

    public void getLatestShows(final ResultCallback callback){
        // Same OK-only forwarding, for the catalogue latestshows path.
        getRequest(catalogueUrl + "/latestshows", new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }

    public void getMostPopularShows(final ResultCallback callback){
        // Same OK-only forwarding, for the catalogue mostpopularshows path.
        getRequest(catalogueUrl + "/mostpopularshows", new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }

    public void addToWatchlist(int showId, final ResultCallback callback) {
        // The body is the bare number, which is valid JSON; for example, show 42 sends 42 with the
        // application/json type.
        postWithToken(watchlistUrl + "/add", "application/json", String.valueOf(showId), new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }


    public void deleteContinueWatching(int showId, final ResultCallback callback){
        // Authenticated DELETE with the show id in the query string, e.g. delete?showId=42.
        deleteRequest(continueWatchingApiUrl+"/delete?showId="+showId, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }

    public void deleteFromWatchlist(int showId, final ResultCallback callback) {
        // Authenticated DELETE on the watchlist delete path with showId in the query.
        deleteRequest(watchlistUrl + "/delete?showId="+showId, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }





    public void getReview(int id, final ResultCallback callback){
        // GET of the review for one show, passed as showId in the query string.
        getRequest(reviewUrl+"?showId="+id, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void reactivateCollectionItem(Integer id, final ResultCallback callback) {
        // The id is posted as a bare JSON number to the collection reactivate path.
        postWithToken(collectionUrl + "/reactivate", "application/json", String.valueOf(id), new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getPlaylists(int amount, final ResultCallback callback){
        // Example: amount 3 requests randomplaylist?nbPlaylists=3.
        getRequest(randomPlaylistUrl + "?nbPlaylists=" + amount, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getPlaylistsById(int amount, int id, final ResultCallback callback){
        // Example: amount 3 and id 7 request similarplaylist?nbPlaylists=3&Id=7.
        getRequest(similarPlaylistUrl + "?nbPlaylists=" + amount + "&Id=" + id, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if (status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postEpisodeTags(Integer showId, int episodeId, String[] tags, final ResultCallback callback){
        // Example: showId 3, episodeId 7 and tags a and b build {"showId":3,"episodeId":7,
        // "textTags":["a","b"]}. With no tags, the textTags part is omitted. Tags are inserted
        // without escaping quotes or backslashes.
        int length = 0;
        String tagStr = "";
        if(tags != null && (length = tags.length) > 0){
            tagStr= ", \"textTags\":[";
            for(int index=0; index < length;index++ ){
                tagStr += "\"" + tags[index] + "\"";
                if(index != length - 1){
                    tagStr += ",";
                }

            }
            tagStr += "]";
        }
        String urlBody = String.format( "{\"showId\":%d,\"episodeId\":%d%s}", showId, episodeId, tagStr);
        // The built body is posted to the catalogue nextepisode endpoint.
        postJson(nextEpisodeUrl, urlBody, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if (status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }

    public void getPreviousEpisode(int id, final ResultCallback callback){
        // The id becomes a bare JSON number posted to the previousepisode endpoint; this is a
        // POST, not a GET.
        String urlBody = "" + id;
        postWithToken(previousEpisodeUrl, "application/json", urlBody, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if (status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }

    public void getEpisode(Integer id, final ResultCallback callback) {
        // GET of one episode by id; a null Integer fails on unboxing in Integer.toString.
        getRequest(episodeUrl + "?Id=" + Integer.toString(id), new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getStreamUrl(int id, boolean lowDef, boolean localMode, ResultCallback callback) {
        // Always asks for a non-Chromecast URL.
        getStreamUrlInternal(id, lowDef, localMode, false, callback);
    }

    public void getStreamUrlInternal(int id, boolean lowDef, boolean localMode, boolean chromeCast, ResultCallback callback) {
        // lowDef wins over localMode. For example, id 5 with both false and chromeCast true gives
        // episodestreamingsvod?Id=5&isChromeCast=true; lowDef true gives the episodestreamingprem
        // path regardless of localMode.
        String streamingUrl = (lowDef) ? streamingPremUrl : ((localMode) ? streamingFreeUrl : streamingSvodUrl);
        streamingUrl += id;
        streamingUrl = (!chromeCast) ? streamingUrl : streamingUrl+"&isChromeCast=true";
        getRequest(streamingUrl, (status, message, body) -> notifyResult(callback, status, message, body));
    }

    public void getAgenda(Integer timeZoneOffset, String start, String end, final ResultCallback callback) {
        // start and end are appended without URL encoding, so they must already be safe in a query
        // string.
        getRequest(agendaEventsUrl + "?offsetTimeZone="+timeZoneOffset +"&start=" + start + "&end=" + end, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getLatestEpisodes(final ResultCallback callback) {
        getRequest(latestEpisodesUrl, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getLatestFreeEpisodes(final ResultCallback callback) {
        // The fixed s=1 query parameter is sent with every request for this endpoint.
        final String isFree = "?s=1";
        getRequest(latestFreeEpisodesUrl + isFree, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getSupportConfiguration(final ResultCallback callback){
         // Bypasses getRequest: no ensureAuthorized, no token reload and no null-token
         // short-circuit. The task gets a null token, and the caller's callback receives the raw
         // task result, body included, for every status.
         GetRequestTask requestTask = new GetRequestTask(this.context, callback);
         requestTask.execute(supportConfigUrl, null);
    }

    public void getNews(Integer page, final ResultCallback callback) {
        // categoryId is always -1; only the page varies.
        getRequest(newsUrl+"?categoryId=-1&page="+ page, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }


    public void getNewsById(Integer newsId, final ResultCallback callback) {
        // GET of one news item by newsId.
        getRequest(newsByIdUrl+"?newsId="+ newsId, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    /**
     * Registers this device for push notifications when the app preference allows it. It fetches
     * the Firebase token asynchronously, derives tags from the enabled notification channels, and
     * posts to the register endpoint only when the token or tag set changed since the last run.
     * The returned installation id is stored for later unregistering.
     */
    @SuppressLint("StaticFieldLeak")
    public void registerFcmToken(){
        new NetworkUtils(this.context);
        if(!NetworkUtils.isNetworkAvailable(this.context))
            return;
        final SharedPreferences prefs = this.context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        boolean allowPushNotifications = prefs.getBoolean(PrefKeys.NOTIFICATIONS_ENABLED, true);
        // Both branches run the same test. Together with the check that follows, the method
        // continues only when the preference is true, which is also its default when unset.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            if(!allowPushNotifications &&  !NotificationManagerCompat.from(this.context).areNotificationsEnabled())
                return;

        }else{
            if(!allowPushNotifications &&  !NotificationManagerCompat.from(this.context).areNotificationsEnabled())
                return;
        }

        if(!allowPushNotifications)
            return;
        // The listener runs later, after the method has returned. A failed token fetch is only
        // logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }
                try {
                    // Get new FCM registration token
                    fcmToken = task.getResult();

                    String prevToken = prefs.getString(PrefKeys.FCM_TOKEN, null);
                    String prevInstallationId = prefs.getString(PrefKeys.INSTALLATION_ID, "");
                    List<String> normalizeTagNames = new ArrayList<>();
                    Set<String> tags = new HashSet<>();
                    Set<String> prevTags = null;

                    // Channel ids are capitalised as tags; for example, episodes becomes Episodes.
                    // Below API 26 no tags are built and prevTags stays null, so every run
                    // registers again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        for (NotificationChannelSpec spec : FirebaseService.getChannelSpecs(context)) {
                            if (NotificationChecker.areNotificationsEnabled(context, spec.getId())) {
                                normalizeTagNames.add(spec.getId().substring(0, 1).toUpperCase() + spec.getId().substring(1));
                            }
                        }

                        tags.addAll(normalizeTagNames);
                        // The previous tag set is read before the new one is written, so the
                        // comparison below sees the old value.
                        prevTags = prefs.getStringSet(PrefKeys.NOTIFICATION_TAGS, null);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet(PrefKeys.NOTIFICATION_TAGS, tags);
                        editor.commit();

                    }

                    // Registers when no token was stored, the token changed, no tags were stored,
                    // or the tag set differs. For example, a stored set {News} against a current
                    // set {News, Episodes} registers again.
                    if (prevToken == null
                            || (fcmToken != null && !prevToken.equals(fcmToken))
                            || prevTags == null
                            || !prevTags.equals(tags)) {
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(PrefKeys.FCM_TOKEN, fcmToken);
                            editor.commit();
                        }
                        // The previously stored installation id is sent, which is an empty string
                        // on first registration.
                        registerFcmDevice(fcmToken, prevInstallationId, tags, new ResultCallback() {
                            @Override
                            public void onResult(ResultCode status, String message, String body) {
                                // The context is cast to Activity here. Only an OK response with a
                                // body updates the stored installation id; the success flag is
                                // read but not used.
                                if (context != null && !((Activity) context).isFinishing()
                                        && status == ResultCode.OK && body != null) {
                                    try {
                                        JSONTokener parser = new JSONTokener(body);
                                        Object nxt = parser.nextValue();
                                        if (nxt instanceof JSONObject) {
                                            JSONObject userJson = (JSONObject) nxt;

                                            if (userJson.has("success")) {
                                                userJson.getBoolean("success");
                                            }

                                            String installationId = "";
                                            if (userJson.has("installationId")) {
                                                installationId = userJson.getString("installationId");
                                            }
                                            if (installationId != null && !installationId.isEmpty()) {
                                                if (prefs != null) {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putString(PrefKeys.INSTALLATION_ID, installationId);
                                                    editor.commit();
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        System.err.println(e);
                                    }
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    // registration failures are ignored
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    public void unregisterFcmToken(){
        new NetworkUtils(this.context);
        if(!NetworkUtils.isNetworkAvailable(this.context))
            return;
        Context context = this.context;
        SharedPreferences prefs = context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(PrefKeys.FCM_TOKEN, null);
        String installationId = prefs.getString(PrefKeys.INSTALLATION_ID, "");
        if(token != null && !token.isEmpty() && !installationId.isEmpty()){
            unregisterFcmDevice(token, installationId, new ResultCallback() {
                @Override
                public void onResult(ResultCode status, String message, String body) {
                    if (context == null || ((Activity) context).isFinishing()) {
                        return;
                    }
                }
            });
            // The stored token and installation id are removed right after the request starts,
            // without waiting for its result, so a failed unregister is not tried again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PrefKeys.FCM_TOKEN);
            editor.remove(PrefKeys.INSTALLATION_ID);
            editor.commit();
        }
    }

    public void registerFcmDevice(String fcmToken, String installationId, Set<String> tags, ResultCallback callback){
        // Gson renders the tag set as a JSON array; for example, {News} gives "tags":["News"]. The
        // token and installation id are inserted without escaping. Sent as an authenticated JSON
        // POST.
        String urlBody = String.format("{\"platform\":\"%s\",\"handle\":\"%s\",\"installationId\":\"%s\",\"tags\":%s}",
                "fcm",
                fcmToken,
                installationId,
                new Gson().toJson(tags));
        postJson(registerClientUrl, urlBody, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void unregisterFcmDevice(String fcmToken, String installationId, ResultCallback callback){
        // Same body as registration without tags, posted to the unregister endpoint with the user
        // token.
        String urlBody = String.format("{\"platform\":\"%s\",\"handle\":\"%s\",\"installationId\":\"%s\"}",
                "fcm",
                fcmToken,
                installationId);
        postJson(unregisterClientUrl, urlBody, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getNotificationCount(final ResultCallback callback){
        // Same OK-only forwarding, for the unseen notification count.
        getRequest(notifCountUrl, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void deleteAllNotifications(final ResultCallback callback){
        // Sends id with an empty value on the notif endpoint.
        deleteRequest(notifUrl+"?id=", new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }

            }
        });
    }

    public void markAllNotificationsRead(final ResultCallback callback){
        // An empty body on the notif endpoint, while markNotificationRead sends a quoted id to the
        // same URL.
        postWithToken(notifUrl, "application/json", "", new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if (status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void deleteNotification(String id, final ResultCallback callback){
        // The id is appended to the query string without encoding.
        deleteRequest(notifUrl+"?id="+id, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void markNotificationRead(String id, final ResultCallback callback){
        // The id is wrapped in quotes to form a JSON string; for example, abc is sent as "abc".
        postWithToken(notifUrl, "application/json",  "\"" +id + "\"", new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });

    }

    public void deleteComment(Integer id, final ResultCallback callback){
        // Authenticated DELETE of one comment by numeric id.
        deleteRequest(commentUrl +"?id=" + Integer.toString(id), new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void addComment(Integer idColumn, String message, Integer triggerId, CommentTarget target, Integer selectedLevel, ResultCallback callback){
        // Only double quotes are escaped; quoteReplacement keeps the backslash literal in the
        // replacement. For example, He said "hi" becomes He said \"hi\". Backslashes and line
        // breaks pass through unchanged.
        String _message = message.replaceAll("\"", Matcher.quoteReplacement("\\\""));
        String json = String.format("{\"Id\":%d,\"Message\":\"%s\",\"AddCommentType\":%d,\"CommunityType\":%d,\"SpoilerLevel\":%d}", idColumn, _message, triggerId, target.ordinal(), selectedLevel);

        postJson(addCommentUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK){
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status,message, body);
                }
            }
        });
    }

    public void addEpisodeComment(Integer idColumn, String message, Integer triggerId, Integer selectedLevel, ResultCallback callback){
        // Fixes the target to EPISODES, which is sent as CommunityType 1.
        addComment(idColumn, message, triggerId, WelleliaWebClient.CommentTarget.EPISODES, selectedLevel, callback);
    }

    public void editComment(Integer idColumn, String message, String reason, Integer selectedLevel, ResultCallback callback){
        // The reason is escaped the same way as the message and added as EditReason when given.
        // The body is then sent as an authenticated PUT through postAuthJson.
        String _message = message.replaceAll("\"", Matcher.quoteReplacement("\\\""));
        String json = String.format("{\"Id\":%d,\"Message\":\"%s\",\"SpoilerLevel\":%d}", idColumn, _message, selectedLevel);
        if(reason != null && reason != "") {
            String _reason = reason.replaceAll("\"", Matcher.quoteReplacement("\\\""));
            json = String.format("{\"Id\":%d,\"Message\":\"%s\",\"EditReason\":\"%s\",\"SpoilerLevel\":%d}", idColumn, _message, _reason, selectedLevel);
        }
        postAuthJson(commentUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK){
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postCommentAction(Integer commentId, Integer action, final ResultCallback callback){
        // Example: comment 10 with action 2 posts {"Id":10,"Action":2} to the commentaction path.
        String json = String.format("{\"Id\":%d,\"Action\":%d}", commentId, action);
        postJson(communityUrl + "/commentaction", json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK){
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postDiagnostics(String appInstallationId, String deviceImeId, String appIpAddress, boolean inShortRange, boolean withBattery, String appInstallVersion, String appOsVersion, String appVersionString, ResultCallback callback) {
        // The two booleans are sent as 1 or 0 and the strings are inserted unescaped. The body
        // goes through postSupportJson, an anonymous POST with no user token.
        String json = String.format("{\"dt\":\"%s\",\"did\":\"%s\",\"ipa\":\"%s\",\"pro\":%d,\"wif\":%d,\"aiv\":\"%s\",\"osv\":\"%s\",\"apv\":\"%s\"}", appInstallationId, deviceImeId, appIpAddress, ((inShortRange) ? 1 : 0), ((withBattery) ? 1 : 0), appInstallVersion, appOsVersion, appVersionString);
        postSupportJson(supportDebugUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK){
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postSupport(SupportData model, ResultCallback callback) {
        // The model is serialised with a plain Gson, so Date fields do not go through the UTC
        // adapter.
        String json = new Gson().toJson(model);
        postJson(supportSendUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void getEpisodeStream(int id, boolean premium, ResultCallback callback) {
        // premium selects the episodeprem path, otherwise episodesvod, with the id appended after
        // Id=.
        getRequest((premium ? premEpisodeUrl : svodEpisodeUrl) + id, new ResultCallback() {
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postDtrDownload(DtrDownloadCompletedModel model, ResultCallback callback){
        // The full JSON body is written to the error log under the tag DEBUG... on every call. The
        // result goes through notifyPostResult, so a 204 also counts as success.
        String json = new Gson().toJson(model);
        Log.e("DEBUG...", json);
        postJson(downloadedUrl, json, (status, message, body) -> notifyPostResult(callback, status, message, body));
    }

    public void postEpisodeStats(int episodeId, int showId, int playTime, int duration, int totalPlayedTime, Boolean freeSvod, final ResultCallback callback ) {
        // %1d to %5d are minimum widths, not argument positions, so values are read in order and
        // padded. For example, eid 7 gives "eid": 7 and tpt 12 gives "tpt":   12, which JSON
        // tolerates. fsvod is sent as the quoted text true or false, and a null freeSvod fails on
        // unboxing.
        String json = String.format("{\"sid\":%1d,\"eid\":%2d,\"pt\":%3d,\"d\":%4d,\"tpt\":%5d,\"fsvod\":" + "\""+ ((freeSvod) ? "true" : "false")+"\"" + "}", showId, episodeId, playTime, duration, totalPlayedTime);
        // putJson sends this as a long-token POST, so with no long token, nothing is sent and the
        // callback is never called.
        putJson(savePlaytimeUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postPlayStats(ArrayList<EpisodeStats> statsArray, final ResultCallback callback) {
        // Builds a JSON array with a comma before every element after the first; an empty list
        // posts []. The same width padding as in postEpisodeStats applies.
        String json = "[";
        int index = 0;
        for (EpisodeStats stat : statsArray){
            json += ((index > 0) ? "," : "");
            json += String.format("{\"sid\":%1d,\"eid\":%2d,\"pt\":%3d,\"d\":%4d,\"tpt\":%5d}", stat.showId, stat.idEpisode, stat.playTime, stat.duration, stat.totalPlayedTime);
            index++;
        }
        json += "]";
        postJson(batchPlaytimeUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK){
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void postSubscriptionPurchase(SubscriptionPurchaseAndroidModel model, final ResultCallback callback){
        // All results, including the body on non-OK statuses, go to the caller unchanged.
        Gson gson = new Gson();
        String json = gson.toJson(model);
        postJson(subscriptionPurchaseUrl, json, (status, message, body) -> callback.onResult(status, message, body));
    }

    public void getSubscriptionOffers(DataCallback<List<SubscriptionOfferModel>> callback){
        // notifyOffers always hands the caller a list, empty on any failure.
        getRequest(subscriptionOffersUrl, (status, message, body) -> notifyOffers(callback, status, message, body ));
    }
    // endregion

    // * region Register Methods
    public void registerAccount(String email, String password, DataCallback<RegisterMinimalResult> callback) {
        // Form-encoded registration sent without a user token. Only the email, password and
        // language are URL-encoded.
        String urlParams = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        try {
            urlParams += "&email=" + URLEncoder.encode(email, "utf-8");
            urlParams += "&password=" +URLEncoder.encode(password,"utf-8");
            Locale locale = Locale.getDefault();
            // Takes the first two characters of the locale's language and lowercases them; for
            // example, a French locale gives fr.
            String displayLanguage = locale.getLanguage().substring(0, 2);
            urlParams += "&language="+ URLEncoder.encode(displayLanguage.toLowerCase(),"utf-8");
        } catch (IOException e) {
            callback.onData(ResultCode.PRE_EXEC_FAILED, "Failed to constitute our request body. " +e.getMessage(), null);
            return;
        }

        // Because the URL is the registration endpoint, PostRequestTask passes this body to the
        // native sanitizer instead of writing it itself.
        new PostRequestTask(this.context, (status, message, body) -> notifyRegister(callback, status, message, body)).execute(WelleliaWebClient.registerMinimalUrl, "application/x-www-form-urlencoded", urlParams, null);

    }
    // endregion

    // * region Coupon methods
    public void loginWithCode(String code, String password, String username, final ResultCallback callback) {
        // With both username and password, the code is verified anonymously with credentials in a
        // JSON body. If either is null, the code is posted as plain text with the user token.
        if(username != null && password != null){
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again. For example, a"b\ becomes a\"b\\. The code itself is
            // inserted unescaped.
            String escapedUser = username.replace("\\", "\\\\").replace("\"", "\\\"");
            String escapedPass = password.replace("\\", "\\\\").replace("\"", "\\\"");

            String cmd = "{\"code\": \"" + code + "\"," + "\"password\": \"" + escapedPass + "\",\"username\": \"" + escapedUser + "\"}";
            postJsonInternal(couponsVerifyUnauthUrl, "application/json", cmd, new ResultCallback() {
                @Override
                public void onResult(ResultCode status, String message, String body) {
                    if(status != ResultCode.OK) {
                        callback.onResult(status, message, null);
                    } else {
                        callback.onResult(status, message, body);
                    }
                }
            });

        } else {
            postWithToken(couponsVerifyUrl, "text/plain", code, new ResultCallback() {
                @Override
                public void onResult(ResultCode status, String message, String body) {
                    if (status != ResultCode.OK) {
                        callback.onResult(status, message, null);
                    } else {
                        callback.onResult(status, message, body);
                    }
                }
            });
        }
    }



    // * endregion

    public Context getContext() {
        // Returns the context given at construction, which several methods cast to Activity.
        return context;
    }

    public void postReview(int id, int storyRating, int musicRating, int characterRating, int drawingRating, String message, final ResultCallback callback) {
        // %5s pads messages shorter than five characters with leading spaces, so ok is sent as
        // three spaces followed by ok; %01d leaves single digits unchanged. Only double quotes in
        // the message are escaped.
        String _message = message.replaceAll("\"", Matcher.quoteReplacement("\\\""));
        String json = String.format("{\"storyRating\":%01d,\"musicRating\":%01d,\"charactersRating\":%01d,\"animationRating\":%01d,\"reviewMessage\":\"%5s\",\"idShowItem\":%01d}", storyRating, musicRating, characterRating, drawingRating, _message, id);
        postJson(writeReviewUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    public void validatePin(String message, final ResultCallback callback){
        // The code is inserted unescaped into a one-field JSON body sent with the user token.
        String json = String.format("{\"Code\":\"%s\"}", message);
        postJson(validatePinUrl, json, new ResultCallback() {
            @Override
            public void onResult(ResultCode status, String message, String body) {
                if(status != ResultCode.OK) {
                    callback.onResult(status, message, null);
                } else {
                    callback.onResult(status, message, body);
                }
            }
        });
    }

    /**
     * Sends an authenticated DELETE. The task keeps only the callback; the context argument is not
     * stored. It runs the native check after connecting and maps the status and response headers
     * to a RequestResult for the callback.
     */
    private class DeleteRequestTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public DeleteRequestTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected RequestResult doInBackground(String... urls) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + urls[1]);
                // While the application reports itself in the foreground, its pending URL is sent
                // in the X_DEBUG header.
                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }

                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                // Appends the name of the VERSION_CODES field found at index SDK_INT in the
                // reflected field array after the release string.
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " +Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                connection.connect();
                // The native check runs after connect and before the response code is read. A
                // rejection throws SSLPeerUnverifiedException, which the catch below turns into
                // NETWORK_UNAVAILABLE.
                sanitizeRequest(trustExtensions,connection);

                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                // Any X-GeoRestricted value other than 0 counts, including an empty one.
                // X-Restrict counts whenever it is present.
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                // These Crashlytics keys and the WebsiteZone property are overwritten on every
                // response, so they reflect the most recent request of any kind.
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);

                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    if(BoolConstants.TRACER_ACTIVE && bodyResult != null ){
                        Log.e("Debug API DeleteRequest", url.toString());
                    }
                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);
                    //validate request response headers
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return requestResult;
                } else {
                    // The error body feeds only analytics and the tracer log; callers always
                    // receive a null body on errors.
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());
                    connection.disconnect();

                    AnalyticsTracker.logApiError(result, errorBody);
                    if(BoolConstants.TRACER_ACTIVE && errorBody != null){
                        Log.e("Debug API DeleteRequest", errorBody + url.toString());
                    }


                    if (result == 401) {
                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, null);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else if (result == 304) {
                        return new RequestResult(ResultCode.NETWORK_NOTMODIFIED, msgNotModified, null);
                    }
                    else if (result == 204) {
                        return new RequestResult(ResultCode.NETWORK_NOCONTENT, msgNoContent, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a timeout, a malformed URL or a native rejection,
                // disconnects and reports NETWORK_UNAVAILABLE with the exception's message. It is
                // recorded in Crashlytics unless BoolConstants.DEBUG is set.
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            // Runs on the main thread after doInBackground, so callbacks may touch views.
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }
    /**
     * Sends a GET with the same headers as the other tasks plus X-Experiment and X-Player. On 200
     * it can rewrite the body for one country and turn the X-SubscriptionException header into
     * SUBSCRIPTION_EXCEPTION with a localised message.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetRequestTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public GetRequestTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected RequestResult doInBackground(String... urls) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                // getSupportConfiguration passes a null token, and the concatenation then produces
                // the text Bearer null.
                connection.setRequestProperty("Authorization", "Bearer " + urls[1]);

                connection.setRequestProperty("X-Experiment", "1");
                connection.setRequestProperty("X-Player", "2");

                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }
                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " +Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                connection.connect();
                sanitizeRequest(trustExtensions, connection);

                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                String xSubscriptionException = connection.getHeaderField("X-SubscriptionException");
                int exception = 0;
                // A non-numeric X-SubscriptionException value throws NumberFormatException, caught
                // below as NETWORK_UNAVAILABLE.
                if(xSubscriptionException != null && xSubscriptionException.length() > 0){
                    exception =  Integer.parseInt(xSubscriptionException);
                }
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);
                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);

                    connection.disconnect();

                    if(BoolConstants.TRACER_ACTIVE && bodyResult != null ){
                        Log.e("Debug API GetReq", url.toString());
                    }
                    // no trial is offered in Canada
                    if("CA".equals(xCountry)){
                        // Applies to any 200 GET when X-Country is CA, not only the user endpoint.
                        // A top-level object gets IsTrialAvailable set to false; arrays, non-JSON
                        // bodies and parse failures leave the body as read.
                        try {
                            JSONTokener parser = new JSONTokener(bodyResult);
                            Object nxt = parser.nextValue();
                            if (nxt instanceof JSONObject) {
                                JSONObject userJson = (JSONObject) nxt;
                                userJson.put("IsTrialAvailable", false);
                                bodyResult = userJson.toString();

                            }

                        } catch (JSONException e) {
                            System.err.println(e);
                        }

                    }
                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);
                    //validate request response headers
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }

                    // Set last, so it overrides the geo and sharing statuses. Header value 2
                    // selects the manage-subscription error text; any other positive value selects
                    // the payment error text.
                    if(exception > 0){
                        requestResult.setStatus(ResultCode.SUBSCRIPTION_EXCEPTION);
                        requestResult.setMessage(exception == 2? context.getString(wakanimapp.wakanimapp.R.string.google_billing_ManageSubscriptionError) : context.getString(wakanimapp.wakanimapp.R.string.google_billing_ErrorPaymentContent));
                    }


                    return requestResult;
                } else {
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());
                    connection.disconnect();

                    AnalyticsTracker.logApiError(result, errorBody);

                    if(BoolConstants.TRACER_ACTIVE && errorBody != null){
                        Log.e("Debug API GetReq", errorBody + url.toString());
                    }
                    if (result == 401) {
                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, null);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else if (result == 304) {
                        return new RequestResult(ResultCode.NETWORK_NOTMODIFIED, msgNotModified, null);
                    }
                    else if (result == 204) {
                        return new RequestResult(ResultCode.NETWORK_NOCONTENT, msgNoContent, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Sends an authenticated PUT with a body. Apart from writing the body first, it uses the same
     * header set, native check and status mapping as the DELETE task.
     */
    @SuppressLint("StaticFieldLeak")
    private class PutRequestTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public PutRequestTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected RequestResult doInBackground(String... bodyContents) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(bodyContents[0]);

                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + bodyContents[3]);
                connection.setRequestProperty("content-type", bodyContents[1]);
                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }
                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " +Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                // Content-Length counts UTF-8 bytes, not characters; for example, é counts as 2.
                byte[] bytedata = bodyContents[2].getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty( "Content-Length", Integer.toString(bytedata.length));
                // Opening the output stream already connects and sends the body, so the connect
                // call that follows has no further effect and the native check runs after the body
                // was written.
                try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
                    wr.write( bytedata );
                }
                connection.connect();
                sanitizeRequest(trustExtensions,connection);

                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);

                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);

                    connection.disconnect();
                    if(BoolConstants.TRACER_ACTIVE && bodyResult != null ){
                        Log.e("Debug API UpdateRequest", url.toString());
                    }
                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return requestResult;
                } else {
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());

                    connection.disconnect();
                    AnalyticsTracker.logApiError(result, errorBody);

                    if(BoolConstants.TRACER_ACTIVE && errorBody != null){
                        Log.e("Debug API UpdateRequest", errorBody + url.toString());
                    }

                    if (result == 401) {
                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, null);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else if (result == 304) {
                        return new RequestResult(ResultCode.NETWORK_NOTMODIFIED, msgNotModified, null);
                    }
                    else if (result == 204) {
                        return new RequestResult(ResultCode.NETWORK_NOCONTENT, msgNoContent, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }


    /**
     * Sends a POST authenticated with the long token given as the fourth parameter. It calls no
     * native check, and its error mapping covers only 401, 400 and 403.
     */
    @SuppressLint("StaticFieldLeak")
    private class PostBodyRequestTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public PostBodyRequestTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected RequestResult doInBackground(String... bodyContents) {
            HttpsURLConnection connection = null;
            try {
                String urlStr = bodyContents[0];

                URL url = new URL(urlStr);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                // The long token is sent as the whole Authorization value, with no Bearer prefix
                // added.
                connection.setRequestProperty("Authorization", bodyContents[3]);
                connection.setRequestProperty("content-type", bodyContents[1]);
                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }
                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                byte[] bytedata = bodyContents[2].getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty( "Content-Length", Integer.toString(bytedata.length));
                try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
                    wr.write( bytedata );
                }


                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);
                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return requestResult;
                } else {
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    AnalyticsTracker.logApiError(result, errorBody);
                    // 304 and 204 are not mapped here and fall through to NETWORK_UNAVAILABLE,
                    // e.g. the message Erreur de réseau : 204.
                    if (result == 401) {
                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, null);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Posts a refresh-token form to the token URL. On 200 it saves the returned tokens before
     * reporting; a failed save resets the crypto store, clears the token file and reports
     * NETWORK_STATUS_CODE_OTHER.
     */
    private class TokenRefreshTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public TokenRefreshTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected RequestResult doInBackground(String... postInfos) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(WelleliaWebClient.tokenUrl);

                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded" );
                connection.setRequestProperty("charset", "utf-8");
                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }
                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " +Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                connection.connect();
                // The form body is not written in Java. It reaches the server side only as the
                // path argument of the native process call.
                sanitizeRequest(trustExtensions, connection, postInfos[0]);
                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);
                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    if(BoolConstants.TRACER_ACTIVE && bodyResult != null ){
                        Log.e("Debug API Token Req ", url.toString());
                    }
                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);
                    // saveTokens runs on the background thread and is synchronized with the other
                    // session methods, so the statics change before the callback sees the result.
                    boolean isSuccess = WelleliaWebClient.this.saveTokens(WelleliaWebClient.this.context, bodyResult);
                    if(!isSuccess) {
                        WelleliaWebClient.this.tokenCrypto.reset();
                        WelleliaWebClient.this.clearSession();
                        requestResult = new RequestResult(ResultCode.NETWORK_STATUS_CODE_OTHER, msgSaveTokenFailed, bodyResult);

                    }
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return requestResult;
                } else {
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    AnalyticsTracker.logApiError(result, errorBody);
                    if(BoolConstants.TRACER_ACTIVE && errorBody != null ){
                        Log.e("Debug API Token Req ", errorBody + url.toString());
                    }
                    if (result == 401) {
                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, null);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else if (result == 304) {
                        return new RequestResult(ResultCode.NETWORK_NOTMODIFIED, msgNotModified, null);
                    }
                    else if (result == 204) {
                        return new RequestResult(ResultCode.NETWORK_NOCONTENT, msgNoContent, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Posts a password-grant form to the token URL and saves the tokens on success, with the same
     * failure handling as the refresh task. A 400 returns the server's error body to the caller.
     */
    private class PasswordLoginTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public PasswordLoginTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Used by loginPassword when no callback is given.
         */
        public PasswordLoginTask(Context context) {
            // Used when no callback is given. The context itself must implement ResultCallback,
            // or this cast throws ClassCastException.
            this.callback = (ResultCallback) context;
        }

        @Override
        protected RequestResult doInBackground(String... postInfos) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(WelleliaWebClient.tokenUrl);

                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded" );
                connection.setRequestProperty("charset", "utf-8");
                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }
                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " +Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                connection.connect();
                sanitizeRequest(trustExtensions, connection, postInfos[0]);
                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);
                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);
                    connection.disconnect();

                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);

                    boolean isSuccess = WelleliaWebClient.this.saveTokens(WelleliaWebClient.this.context, bodyResult);
                    if(!isSuccess) {
                        WelleliaWebClient.this.tokenCrypto.reset();
                        WelleliaWebClient.this.clearSession();
                        requestResult = new RequestResult(ResultCode.NETWORK_STATUS_CODE_OTHER, msgSaveTokenFailed, bodyResult);

                    }
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return requestResult;
                } else {
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    AnalyticsTracker.logApiError(result, errorBody);
                    if(BoolConstants.TRACER_ACTIVE && errorBody != null ){
                        Log.e("Debug API Login", errorBody + url.toString());
                    }
                    if (result == 401) {

                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        // The server's error text is returned for 400 so the caller can show why
                        // login failed; an absent body becomes an empty string.
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, (errorBody == null || errorBody == "") ? "" : errorBody);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else if (result == 304) {
                        return new RequestResult(ResultCode.NETWORK_NOTMODIFIED, msgNotModified, null);
                    }
                    else if (result == 204) {
                        return new RequestResult(ResultCode.NETWORK_NOCONTENT, msgNoContent, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Sends a POST with Bearer plus the fourth parameter. Only the registration URL goes through
     * the native check; every other body is written directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class PostRequestTask extends AsyncTask<String, Void, RequestResult> {
        private ResultCallback callback;

        public PostRequestTask(Context context, ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected RequestResult doInBackground(String... bodyContents) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(bodyContents[0]);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + bodyContents[3]);
                connection.setRequestProperty("content-type", bodyContents[1]);

                if(application.isInForeground()){
                    connection.setRequestProperty(headerDebug, application.getPendingUrl());
                }
                connection.setRequestProperty(headerAcceptLanguage, Locale.getDefault().getLanguage());
                connection.setRequestProperty(headerDeviceType, Build.MANUFACTURER);
                connection.setRequestProperty(headerAppVersion, "7.2.1");
                connection.setRequestProperty(headerDeviceVersion, Build.MODEL);
                connection.setRequestProperty(headerSoftwareVersion, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
                if(BoolConstants.TRACER_ACTIVE){
                    connection.setRequestProperty(headerWsz, "");
                }
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setReadTimeout(timeoutMillis);
                connection.setConnectTimeout(timeoutMillis);
                if(url.toString().contains(WelleliaWebClient.registerMinimalUrl)) {
                    // the registration body is handed to the sanitizer instead of being written here
                    connection.connect();
                    sanitizeRequest(trustExtensions, connection, bodyContents[2]);

                } else {
                    // For every other URL the body is written directly with a UTF-8 byte length,
                    // and the native check is not called.
                    byte[] bytedata = bodyContents[2].getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Length", Integer.toString(bytedata.length));
                    try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
                        wr.write( bytedata );
                    }

                }
                int result = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean xGeo = (xGeoRestricted != null && !xGeoRestricted.equals("0"));
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean xRestr = xRestricted != null;
                String currentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", currentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", currentWebsite);
                if (result == 200) {
                    String bodyResult = NetworkUtils.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    if(BoolConstants.TRACER_ACTIVE && bodyResult != null ){
                        Log.e("Debug API PostRequest", url.toString());
                    }
                    RequestResult requestResult = new RequestResult(ResultCode.OK, "OK", bodyResult);
                    if(xGeo){
                        requestResult.setStatus(ResultCode.NETWORK_IS_GEORESTRICTED);
                    }
                    if(xRestr){
                        requestResult.setStatus(ResultCode.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return requestResult;
                } else {
                    String errorBody = NetworkUtils.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    AnalyticsTracker.logApiError(result, errorBody);
                    if(BoolConstants.TRACER_ACTIVE && errorBody != null){
                        Log.e("Debug API PostRequest", errorBody + url.toString());
                    }
                    if (result == 401) {
                        return new RequestResult(ResultCode.NETWORK_STATUS_CODE_401, msgSecurityError, null);
                    } else if (result == 400) {
                        return new RequestResult(ResultCode.NETWORK_BAD_REQUEST, msgBadRequest, null);
                    }
                    else if (result == 403) {
                        return new RequestResult(ResultCode.NETWORK_FORBIDDEN, msgForbidden, null);
                    }
                    else if (result == 304) {
                        return new RequestResult(ResultCode.NETWORK_NOTMODIFIED, msgNotModified, null);
                    }
                    else if (result == 204) {
                        return new RequestResult(ResultCode.NETWORK_NOCONTENT, msgNoContent, null);
                    }
                    else {
                        return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, msgNetworkError + result, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null){
                    connection.disconnect();
                }
                if(!BoolConstants.DEBUG){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new RequestResult(ResultCode.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            this.callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Support and diagnostics posts go out without a user token.
     */
    private void postSupportJson(String url, String json, ResultCallback callback){
        postJsonInternal(url, "application/json", json, callback);
    }

    private void postJsonInternal(String url, String contentType, String json, ResultCallback callback){
        // Anonymous POST whose result passes through ThreeArgAuthRetryCallback with this client,
        // the URL, content type, body and the caller's callback.
        postAnonymous(url, contentType, json, new ThreeArgAuthRetryCallback(this, url, contentType, json, callback));
    }

    /////////////////////////////************ JNI Members
    /**
     * Lets the native sanitizer check the connection; a non-zero result rejects it.
     */
    private void sanitizeRequest (X509TrustManagerExtensions trustExtension, HttpsURLConnection connection, String... args) throws SSLPeerUnverifiedException {

        // Only the first extra argument is used. The GET, PUT and DELETE tasks pass none, so the
        // native call receives a null path.
        String url = args.length > 0 ?  args[0] : null;

        int result = process(url, connection, trustExtension);
        // The thrown exception carries the native result code in its message. The calling task's
        // catch turns it into NETWORK_UNAVAILABLE with that text, so the response code is never
        // read.
        if (result != 0) {
            throw new SSLPeerUnverifiedException("Failed to sanitize request. \n"+ result);
        }
    }
}
