/*
 * Inserts one event into the signed-in user's primary Google Calendar on a background thread. The
 * constructor builds the Calendar service from the given credential and an optional root URL
 * stored under "apiRootUrl". A call to execute then passes six strings to doInBackground. Any
 * exception cancels the task, so onCancelled, not onPostExecute, reports it, offering a Play
 * services dialog or an authorization screen when an activity was given. On success, an AddEvent
 * context gets a toast and is finished.
 */
package com.client.alis;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

public class SyncGoogleCalendar extends AsyncTask<String, Void, String> {
    private Calendar mService = null;
    private Exception mLastError = null;
    private Context ctx;
    private Activity activity;

    private ProgressDialog mProgress;

    /**
     * With a null activity no progress dialog is created, and every later use of the dialog is
     * guarded by the same null check.
     */
    SyncGoogleCalendar(GoogleAccountCredential credential, Context ctx, @Nullable Activity activity) {
        this.ctx = ctx;
        this.activity = activity;

        if(activity != null) {
            mProgress = new ProgressDialog(ctx);
            mProgress.setCancelable(false);
            if (MyApplication.preferences.getString("accountName", null) != null && MyApplication.preferences.getString("sheetId", null) != null)
                mProgress.setMessage("Sync Data with Google Spreadsheet ...");
            else
                mProgress.setMessage("Authenticate User ...");
        }

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Calendar.Builder(
                transport, jsonFactory, credential)
                .setRootUrl(MyApplication.preferences.getString("apiRootUrl", Calendar.DEFAULT_ROOT_URL))
                .setApplicationName("Google Calendar API Android Quickstart")
                .build();
    }

    /**
     * Background task to call Google Calendar API.
     * @param params summary, location, description, start, end and attendee e-mail of the event.
     */
    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try {
            // Catching here and calling cancel(true) makes AsyncTask call onCancelled instead of
            // onPostExecute, with mLastError already set for it to read.
            result = sendDataToApi(params);
        } catch (Exception e) {
            mLastError = e;
            cancel(true);
        }
        return result;
    }

    /**
     * Inserts an event into the primary calendar.
     * @return link to the created event.
     * @throws IOException
     */
    private String sendDataToApi(String...params) throws IOException {
        // Fewer than six params throws ArrayIndexOutOfBoundsException, which doInBackground
        // catches and turns into a cancellation that shows the error in a toast.
        Event event = new Event()
                .setSummary(params[0])
                .setLocation(params[1])
                .setDescription(params[2]);

        // DateTime parses the string as RFC 3339 and throws NumberFormatException when it is not
        // in that form. Both the start and the end are labelled with the device's default time
        // zone.
        DateTime startDateTime = new DateTime(params[3]);
        EventDateTime start = new EventDateTime()
                .setDateTime(startDateTime)
                .setTimeZone(TimeZone.getDefault().getID());
        event.setStart(start);

        DateTime endDateTime = new DateTime(params[4]);
        EventDateTime end = new EventDateTime()
                .setDateTime(endDateTime)
                .setTimeZone(TimeZone.getDefault().getID());
        event.setEnd(end);

        // COUNT=1 gives the daily rule a single occurrence, so only this one event is created.
        String[] recurrence = new String[] {"RRULE:FREQ=DAILY;COUNT=1"};
        event.setRecurrence(Arrays.asList(recurrence));

        EventAttendee[] attendees = new EventAttendee[] {
                new EventAttendee().setEmail(params[5]),
        };
        event.setAttendees(Arrays.asList(attendees));

        // 24 * 60 = 1440 minutes, so the e-mail reminder fires one day before the start and the
        // popup fires 10 minutes before. setUseDefault(false) makes these two replace the
        // calendar's default reminders.
        EventReminder[] reminderOverrides = new EventReminder[] {
                new EventReminder().setMethod("email").setMinutes(24 * 60),
                new EventReminder().setMethod("popup").setMinutes(10),
        };
        Event.Reminders reminders = new Event.Reminders()
                .setUseDefault(false)
                .setOverrides(Arrays.asList(reminderOverrides));
        event.setReminders(reminders);

        String calendarId = "primary";
        // The returned event replaces the local one, so the link assigned by the server can be
        // returned.
        event = mService.events().insert(calendarId, event).execute();

        return event.getHtmlLink();
    }

    @Override
    protected void onPreExecute() {
        if(activity != null) {
            mProgress.show();
        }
    }

    @Override
    protected void onPostExecute(String output) {
        if(activity != null) {
            mProgress.dismiss();
        }
        // Failures go to onCancelled, so null here means the inserted event carried no link. A
        // context other than AddEvent gets no message on success.
        if (output == null) {
            Toast.makeText(ctx, "No results returned.", Toast.LENGTH_LONG).show();
        } else {
            if(ctx instanceof AddEvent) {
                Toast.makeText(ctx, "Event Added!", Toast.LENGTH_LONG).show();
                ((Activity)ctx).finish();
            }
        }
    }

    @Override
    protected void onCancelled() {
        if(activity != null) {
            mProgress.dismiss();
        }
        if (mLastError != null) {
            // Both recoverable cases need an activity to host the dialog or the authorization
            // screen; without one, they fall through to the generic error toast.
            if (activity != null && mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) mLastError)
                                .getConnectionStatusCode());
            } else if (activity != null && mLastError instanceof UserRecoverableAuthIOException) {
                // The authorization result goes to that activity's onActivityResult under
                // Utils.REQUEST_AUTHORIZATION; this task does not retry by itself.
                activity.startActivityForResult(
                        ((UserRecoverableAuthIOException) mLastError).getIntent(),
                        Utils.REQUEST_AUTHORIZATION);
            } else {
                Toast.makeText(ctx, "The following error occurred:\n"
                        + mLastError.getLocalizedMessage() + mLastError.getMessage() + mLastError.getCause(), Toast.LENGTH_LONG).show();
            }
        } else {
            // No stored error means the task was cancelled from outside doInBackground.
            Toast.makeText(ctx, "Request cancelled.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the Play services resolution dialog for the given status code; it is reached only when
     * activity is non-null.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                activity,
                connectionStatusCode,
                Utils.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }
}
