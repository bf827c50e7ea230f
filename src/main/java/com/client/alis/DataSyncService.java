/*
 * Runs as a started background service that syncs client data through a SyncGoogleSpread task and
 * tries to keep itself alive. onCreate builds a Google OAuth2 credential for the saved account and
 * starts one sync at once. Each ordinary start resets a 10-second polling loop that launches a new
 * sync when the last one has finished, the device is online and a scheduled daily, weekly or
 * monthly time is reached. A start carrying the restart extra while the service is running arms a
 * loop of restart alarms instead; onTaskRemoved schedules a restart one second ahead, and
 * onDestroy stops both loops and cancels the task.
 */
package com.client.alis;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;
import java.util.List;

public class DataSyncService extends Service {

    /**
     * Built once in onCreate and reused by every sync task.
     */
    GoogleAccountCredential mCredential;
    protected static boolean isRunning = false;
    SyncGoogleSpread task;
    /**
     * Created when the service object is built on the main thread, so the polling Runnable runs
     * there.
     */
    final Handler handler = new Handler();
    /**
     * Created on the first restart request and kept so later requests and onDestroy can clear its
     * pending messages.
     */
    Handler restartAlarmHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Utils.SCOPES)).setBackOff(new ExponentialBackOff());
        String accountName = MyApplication.preferences.getString("accountName", null);
        if (accountName != null)
            mCredential.setSelectedAccountName(accountName);

        // The first sync starts as soon as the service is created, before any start command
        // arrives.
        task = new SyncGoogleSpread(mCredential, getApplicationContext(),null);
        task.execute();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent, which takes the
        // polling branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)
                && isServiceRunning(DataSyncService.class)) {
            // restart
            ensureServiceStaysRunning();
        } else {
            try {
                // A new start replaces the running loop, so only one check loop is ever pending.
                handler.removeCallbacksAndMessages(null);
                // 10000 ms, so the loop checks every 10 seconds.
                int delay = 10000; //milliseconds
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // A task still PENDING or RUNNING is left alone; only a FINISHED one is
                        // replaced, because an AsyncTask instance can be executed only once.
                        if (task.getStatus() != AsyncTask.Status.RUNNING)
                        if (task.getStatus() == AsyncTask.Status.FINISHED && Utils.isDeviceOnline(getApplicationContext()) && isSyncTime()) {
                            task = new SyncGoogleSpread(mCredential, getApplicationContext(), null);
                            task.execute();
                        }
                        // Re-posts itself until the next start replaces it or the service is
                        // destroyed.
                        handler.postDelayed(this, delay);
                    }
                }, delay);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return START_STICKY;
    }

    /**
     * True when any enabled schedule matches now under FLAG_EQUAL: daily against today at
     * PREF_DAILY_TIME, weekly against next Sunday at PREF_WEEKLY_TIME, monthly against the first
     * of this month at PREF_MONTHLY_TIME. With all three switches off it returns false.
     */
    private boolean isSyncTime(){
        boolean daily = MyApplication.preferences.getBoolean("daily", false);
        boolean weekly = MyApplication.preferences.getBoolean("weekly", false);
        boolean monthly = MyApplication.preferences.getBoolean("monthly", false);

        if(daily && Utils.dateTimeComparator(Utils.currentDateTime(), Utils.currentDate() + " " + Utils.PREF_DAILY_TIME, Utils.FLAG_EQUAL) ||
                (weekly && Utils.dateTimeComparator(Utils.currentDateTime(), Utils.nextSunday() + " " + Utils.PREF_WEEKLY_TIME, Utils.FLAG_EQUAL)) ||
                (monthly && Utils.dateTimeComparator(Utils.currentDateTime(), Utils.getFirstDateOfCurrentMonth() + " " + Utils.PREF_MONTHLY_TIME, Utils.FLAG_EQUAL))){
            return true;
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedules this service to start again one second after the app's task is removed;
        // ELAPSED_REALTIME does not wake the device, and FLAG_ONE_SHOT lets the PendingIntent be
        // used only once.
        Intent restartServiceTask = new Intent(getApplicationContext(), this.getClass());
        restartServiceTask.setPackage(getPackageName());
        PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceTask, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager myAlarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        myAlarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is by class name only.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    private void ensureServiceStaysRunning() {
        // Keeps re-arming a restart alarm every 2 minutes so the service is started again if it gets killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Intent restartIntent = new Intent(DataSyncService.this, DataSyncService.class);
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            final AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // Only the newest re-arming loop runs; onDestroy stops it, so the last alarm can fire.
            if (restartAlarmHandler != null)
                restartAlarmHandler.removeCallbacksAndMessages(null);
            restartAlarmHandler = new Handler() {
                public void handleMessage(Message msg) {
                    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                    // Setting an alarm with an equal PendingIntent replaces the earlier one, so
                    // while this loop runs the alarm keeps moving 20 minutes ahead and fires only
                    // once the loop has stopped for that long.
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1200000, pintent); // 20 minutes if we don't get another null intent passed to onStartCommand
                    this.sendEmptyMessageDelayed(0, 120000); // 2 minutes
                }
            };
            // A delay of 0 arms the first alarm right away; handleMessage then posts itself again
            // every 2 minutes.
            restartAlarmHandler.sendEmptyMessageDelayed(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanup task
        handler.removeCallbacksAndMessages(null);
        if (restartAlarmHandler != null)
            restartAlarmHandler.removeCallbacksAndMessages(null);
        // cancel(true) may interrupt the thread running the sync.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        Toast.makeText(this, "Killed!", Toast.LENGTH_LONG).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
