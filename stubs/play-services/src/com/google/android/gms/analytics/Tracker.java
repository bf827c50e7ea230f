// Stand-in for Google Play services on this host (not the real library): Play services cannot run here.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit; nothing is kept or sent. */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit " + trackingId + " screen=" + screenName + " " + hit);
    }
}
