package settings;

import prefs.PrefKeys;

/**
 * Login preferences, kept in the app's preferences file.
 */
public final class LoginPrefs {

    private LoginPrefs() {
    }

    public static final String PREFS_NAME = PrefKeys.PREFS_NAME;

    /** boolean, default true: keep the session (and its push registration) between launches. */
    public static final String KEY_REMEMBER_LOGIN = "remember_login";
}
