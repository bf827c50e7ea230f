/*
 * Checks that the event action on a client's edit screen opens AddEvent with that client's email,
 * and that AddEvent sends one calendar event with the picked times and the client as attendee to
 * the stub server.
 */
package com.client.alis;

import android.content.Intent;
import android.widget.TextView;

import com.google.api.services.calendar.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.TimeZone;

import static com.client.alis.AddClientTest.click;
import static com.client.alis.AddClientTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class AddEventTest extends AppTest {

    @Test
    public void eventActionAddsEventForTheClient() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone with a +05:30 offset makes the expected RFC 3339 strings below independent
        // of the machine's zone; the old default is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            signIn("sheet-1");
            addClient("Ann");
            AddClient edit = edit();
            shadowOf(edit).clickMenuItem(R.id.action_event);
            Intent intent = shadowOf(edit).getNextStartedActivity();
            assertEquals(AddEvent.class.getName(), intent.getComponent().getClassName());
            assertEquals("ann@example.com", intent.getStringExtra("clientEmail"));

            AddEvent a = Robolectric.buildActivity(AddEvent.class, intent).setup().get();
            // An empty summary is refused before anything is sent.
            click(a, R.id.addEvent);
            assertEquals("Please add event summary!", getTextOfLatestToast());

            // Month 5 means June, since DatePicker months are 0-based.
            pick(a.findViewById(R.id.startTime), 2024, 5, 1, 10, 0);
            pick(a.findViewById(R.id.endTime), 2024, 5, 1, 11, 30);
            ((TextView) a.findViewById(R.id.summary)).setText("Review");
            click(a, R.id.addEvent);

            // The event is sent in the background, so the looper is run until the activity
            // finishes before the server is read.
            waitUntil(() -> a.isFinishing());
            List<Event> events = server.events("primary");
            assertEquals(1, events.size());
            Event e = events.get(0);
            assertEquals("Review", e.getSummary());
            assertEquals("ann@example.com", e.getAttendees().get(0).getEmail());
            assertEquals("2024-06-01T10:00:00.000+05:30", e.getStart().getDateTime().toStringRfc3339());
            assertEquals("2024-06-01T11:30:00.000+05:30", e.getEnd().getDateTime().toStringRfc3339());
            assertEquals("Event Added!", getTextOfLatestToast());
            assertTrue(a.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
