/*
 * Holds process-wide state that the activities and sync tasks read statically. onCreate runs
 * before any activity and fills the context, the private preferences store and the analytics
 * instance, so all three are null until it has run.
 */
package com.client.alis;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    private static MyApplication mInstance;

    private static Context context;
    public static SharedPreferences preferences;

    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        context = getApplicationContext();
        preferences = context.getSharedPreferences("_credidentials", Context.MODE_PRIVATE);
        sAnalytics = GoogleAnalytics.getInstance(this);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }


    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Builds the tracker on the first call from the ga_trackingId string and reuses it afterwards.
     * It is synchronized so that concurrent first calls create only one tracker.
     */
    synchronized public static Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(context.getString(R.string.ga_trackingId));
        }

        return sTracker;
    }
}
