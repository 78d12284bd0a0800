// Stand-in for the unserved Google Analytics v4 library (play-services-analytics-impl): only the
// members the app calls. Hits are not sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes the screen name and the hits the app sends, and drops them: there is no analytics
 * service here.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
