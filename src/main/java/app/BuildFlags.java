package app;

/**
 * The app's one debug flag holder. isDebug is false in release builds: crash reports are sent
 * only then. Tests may set it to keep Crashlytics out.
 */
public final class BuildFlags {

    private BuildFlags() {
    }

    /** True in debug builds; crash reports are skipped. */
    public static boolean isDebug = false;

    /** Turns on StrictMode checks in debug sessions. */
    public static boolean strictModeEnabled = false;
}
