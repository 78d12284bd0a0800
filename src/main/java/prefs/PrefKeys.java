package prefs;

/**
 * Names of the app's shared preferences file and of its keys. Keys written under one name and
 * read under another share one value.
 */
public final class PrefKeys {

    private PrefKeys() {
    }

    /** The app's preferences file. */
    public static final String PREFS_NAME = "WelleliaPrefs";
    public static final String PREFERENCES_NAME = PREFS_NAME;

    /** boolean: true from the splash screen until home has read it once. */
    public static final String INITIAL_LAUNCH_KEY = "initial_launch";

    /** boolean: push notifications wanted (settings switch). */
    public static final String NOTIFICATIONS_ENABLED = "allow_push_notifications";
    public static final String ALLOW_PUSH_NOTIFICATIONS = NOTIFICATIONS_ENABLED;

    /** String: last FCM token sent to the server. */
    public static final String FCM_TOKEN = "fcm_token";
    /** String: installation id returned by the notification registration. */
    public static final String INSTALLATION_ID = "installation_id";
    /** Set of String: notification tags last registered. */
    public static final String NOTIFICATION_TAGS = "notification_tags";

    /** boolean: downloads only over Wi-Fi. */
    public static final String WIFI_ONLY = "download_wifi_only";
    public static final String DOWNLOAD_WIFI_ONLY = WIFI_ONLY;
    public static final String DOWNLOAD_ONLY_WIFI = WIFI_ONLY;

    /** int: download quality index. */
    public static final String QUALITY_INDEX = "download_quality_index";
    public static final String DOWNLOAD_QUALITY_KEY = QUALITY_INDEX;

    /** int: download storage index (internal / external). */
    public static final String STORAGE_INDEX = "download_storage_index";
    public static final String DOWNLOAD_MODE_KEY = STORAGE_INDEX;

    /** boolean: show playback statistics. */
    public static final String SHOW_STATS = "show_stats";
    /** boolean: show the skip button in the player. */
    public static final String SHOW_SKIP_BUTTON = "show_skip_button";
}
