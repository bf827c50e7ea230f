// Stand-in for Google Play services on this host (not the real library): Play services cannot run here.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /** resId names a string resource holding the tracking id. */
    public Tracker newTracker(int resId) {
        return new Tracker(context.getString(resId));
    }
}
