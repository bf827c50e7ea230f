/*
 * Collects an event's summary, location, description, start and end times and attendee, then hands
 * them to a SyncGoogleCalendar task. The attendee is prefilled from the "clientEmail" extra, and
 * the start and end fields are filled through a date-time picker. On submit, both times are
 * rewritten from "date time" text into "dateTtime:00" plus the device's current UTC offset. An
 * empty summary, start or end blocks the task and shows a toast.
 */
package com.client.alis;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AddEvent extends AppCompatActivity {

	EditText summary, location, description, startTime, endTime, attendee;
	/**
	 * The times are first set from the picker's return value, but the submit handler overwrites
	 * both with the field text.
	 */
	String  eventStartTime, eventEndTime, attendeeEmail;
	Button addEvent;
	/**
	 * OAuth credential with back-off, tied to the stored account when one exists and passed to
	 * SyncGoogleCalendar.
	 */
	GoogleAccountCredential mCredential;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_event);

		summary = findViewById(R.id.summary);
		location = findViewById(R.id.location);
		description = findViewById(R.id.description);
		startTime = findViewById(R.id.startTime);
		endTime = findViewById(R.id.endTime);
		attendee = findViewById(R.id.attendees);

		addEvent = findViewById(R.id.addEvent);
		startTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.hideSoftKeyboard(view, AddEvent.this);
				 eventStartTime = Utils.setDateTimeField(AddEvent.this, view);

			}
		});
		endTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.hideSoftKeyboard(view, AddEvent.this);
				 eventEndTime = Utils.setDateTimeField(AddEvent.this, view);
			}
		});

		mCredential = GoogleAccountCredential.usingOAuth2(
				getApplicationContext(), Arrays.asList(Utils.SCOPES))
				.setBackOff(new ExponentialBackOff());

		String accountName = MyApplication.preferences
				.getString("accountName", null);

		if (accountName != null) {
			mCredential.setSelectedAccountName(accountName);
		}
		// The email comes from AddClient's event action. If the extra is missing, the attendee
		// field starts empty.
		Intent intent = getIntent();
		attendeeEmail = intent.getStringExtra("clientEmail");
		attendee.setText(attendeeEmail);


		addEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String eventSummary = summary.getText().toString();
				String eventLocation = location.getText().toString();
				String eventDescription = description.getText().toString();
				attendeeEmail = attendee.getText().toString();
				 eventStartTime = startTime.getText().toString();
				 eventEndTime = endTime.getText().toString();

				// only reformat once both times have been picked
				if (!eventStartTime.equals("") && !eventEndTime.equals("")) {
					// The field text must contain a space: element 0 is taken as the date and
					// element 1 as the time.
					String[] separateDate = eventStartTime.split(" ");
					String date = separateDate[0];
					String time = separateDate[1];

					// The calendar only supplies the current instant; its GMT zone does not affect
					// the output.
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
					Date currentLocalTime = calendar.getTime();
					// The GMT calendar only supplies the current instant. The formatter gets a zone
					// built from the device's current offset, so it prints e.g. "GMT+05:30" in every
					// zone, which splits on "T" into "GM" and "+05:30".
					DateFormat zoneFormat = new SimpleDateFormat("z", Locale.getDefault());
					zoneFormat.setTimeZone(TimeZone.getTimeZone("GMT" + new SimpleDateFormat("Z", Locale.US).format(currentLocalTime)));
					String localTime = zoneFormat.format(currentLocalTime);
					String[] gmtParts = localTime.split("T");

					// gmtParts[1] is the "+hh:mm" offset. A date D with time 14:30 and offset
					// +05:30 becomes "DT14:30:00+05:30".
					eventStartTime = date + "T" + time + ":00" + gmtParts[1];

					// The end time reuses the offset computed for the current moment, not one for
					// the chosen date.
					separateDate = eventEndTime.split(" ");
					 date = separateDate[0];
					time = separateDate[1];
					eventEndTime = date + "T" + time + ":00" + gmtParts[1];
				}

				// Location, description and attendee may be empty. Only summary, start and end are
				// required.
				if (!eventStartTime.equals("") && !eventEndTime.equals("")
						&& !eventSummary.equals("")) {
					// Arguments are passed in the order summary, location, description, start,
					// end, attendee.
					new SyncGoogleCalendar(mCredential, AddEvent.this, AddEvent.this).execute(eventSummary, eventLocation, eventDescription
							, eventStartTime, eventEndTime, attendeeEmail);

				} else if (eventSummary.equals("")) {
					Toast.makeText(AddEvent.this, "Please add event summary!", Toast.LENGTH_LONG).show();
				} else if (eventStartTime.equals("")) {
					Toast.makeText(AddEvent.this, "Please add start time!", Toast.LENGTH_LONG).show();
				} else if (eventEndTime.equals("")) {
					Toast.makeText(AddEvent.this, "Please add end time!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
