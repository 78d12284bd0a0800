package com.wellelia.wakanimapp.test;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

/**
 * The app's Application: sets up the app-wide services once per process and holds the state the
 * screens share (analytics, the long API token, the live-support session).
 */
public class WelleliaAndroidApplication extends Application {

    /** Firebase Analytics, set in onCreate. */
    public static FirebaseAnalytics firebaseAnalytics;

    /** Long-lived API token from the last user refresh. */
    public static String apiLongToken;

    /** The application context, set in onCreate. */
    public static Context appContext;

    private Tracker tracker;

    /** True while a live-support debug session is open. */
    private boolean inForeground = false;

    /** Live-support session URL given by the server. */
    private String pendingUrl;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Uses the Firebase options found in the resources, if any.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AnalyticsTracker.setApplication(this);

        // Connectivity broadcasts reach receivers only when registered at run time (API 24+);
        // NetworkChangeReceiver uploads the stored play statistics when the network is back.
        registerReceiver(new com.wellelia.wakanimapp.test.tools.NetworkChangeReceiver(),
                new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // The downloader needs the application context before any screen asks for it.
        WakaDownloader.getOrCreateInstance(this);
    }

    /**
     * The Google Analytics tracker of the app, created on first use.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }
}
