// Stand-in for the unserved Google Analytics v4 library (play-services-analytics-impl): only the
// members the app calls. Hits are not sent anywhere; they are recorded locally in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records every hit it is given, each one tagged with the screen name set at the time.
 */
public class Tracker {
    /** Key under which the current screen name is stored in each recorded hit. */
    public static final String SCREEN_NAME_KEY = "&cd";

    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (screenName != null) {
            hit.put(SCREEN_NAME_KEY, screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        hits.add(hit);
    }

    /** The hits recorded so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}
