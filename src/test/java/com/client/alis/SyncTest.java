/*
 * Exercises syncing to the stub spreadsheet server: a manual sync from the drawer's header button,
 * a second sync after a delete, offline and failing requests, the saved schedule settings, and
 * DataSyncService. The tests that sync sign in with a null sheet id, so the sync must create its
 * own sheet and store its id, which is read back afterwards.
 */
package com.client.alis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {

    /**
     * Syncs through the button in the navigation drawer's header.
     */
    private ViewClient tapSync() {
        ViewClient activity = Robolectric.buildActivity(ViewClient.class).setup().get();
        ((android.support.design.widget.NavigationView) activity.findViewById(R.id.navigation_drawer))
                .getHeaderView(0).findViewById(R.id.syncButton).performClick();
        return activity;
    }

    @Test
    public void manualSyncWritesHeaderAndClientsUnderTheirHeaders() throws Exception {
        signIn(null);
        // The ninth and tenth optional values land in sheet columns 14 and 15, the first of them
        // under the Payment Method header.
        addClient("Ann", "", "", "", "", "", "", "", "Card", "2026-01-02 10:00");
        addClient("Bob");
        ViewClient activity = tapSync();

        // lastSynchronized is set when a sync succeeds and stays null when it fails, so waiting on
        // it waits for the upload.
        waitUntil(() -> MyApplication.preferences.getString("lastSynchronized", null) != null);
        List<List<Object>> rows = server.rows(MyApplication.preferences.getString("sheetId", null));
        // One header row plus one row per client.
        assertEquals(3, rows.size());
        assertEquals("Payment Method", rows.get(0).get(14));
        assertEquals("Card", rows.get(1).get(14));
        assertEquals("2026-01-02 10:00", rows.get(1).get(15));
        assertEquals("Bob", rows.get(2).get(1));

        // After the home item is tapped, the lastSync label must show the stored time below the
        // Last Synchronized text.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TextView lastSync = activity.findViewById(R.id.lastSync);
        assertEquals("Last Synchronized\n" + MyApplication.preferences.getString("lastSynchronized", null),
                lastSync.getText().toString());
    }

    @Test
    public void syncAfterADeleteLeavesNoRowOfTheDeletedClient() throws Exception {
        signIn(null);
        addClient("Ann");
        addClient("Bob");
        tapSync();
        waitUntil(() -> MyApplication.preferences.getString("lastSynchronized", null) != null);

        DBHelper.getInstance(app).DeleteTableItem("clients", "client_id", 2);
        // Clearing the stored time lets the second wait detect the second sync finishing.
        MyApplication.preferences.edit().remove("lastSynchronized").commit();
        tapSync();
        waitUntil(() -> MyApplication.preferences.getString("lastSynchronized", null) != null);
        List<List<Object>> rows = server.rows(MyApplication.preferences.getString("sheetId", null));
        // Only the header and Ann remain, so the deleted client's row is not left behind in the
        // sheet.
        assertEquals(2, rows.size());
        assertEquals("Ann", rows.get(1).get(1));
    }

    @Test
    public void syncOfflineOnlyTellsTheNetworkIsMissing() {
        signIn(null);
        // With no active network the sync stops at the network check, giving a toast and creating
        // no spreadsheet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapSync();
        assertEquals("Network not Available ...", ShadowToast.getTextOfLatestToast());
        assertTrue(server.spreadsheetIds().isEmpty());
    }

    @Test
    public void failingRequestEndsInTheErrorToast() throws Exception {
        // A sheet id the server does not know makes the request fail.
        signIn("no-such-sheet");
        addClient("Ann");
        tapSync();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The following error occurred"));
        assertNull(MyApplication.preferences.getString("lastSynchronized", null));
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Daily and monthly are saved, and reopening must restore exactly those while weekly stays
        // off.
        settings.daily.setChecked(true);
        settings.monthly.setChecked(true);
        settings.findViewById(R.id.saveButton).performClick();
        assertEquals("Settings Saved ...", ShadowToast.getTextOfLatestToast());

        Settings reopened = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(reopened.daily.isChecked() && reopened.monthly.isChecked());
        assertEquals(false, reopened.weekly.isChecked());
    }

    @Test
    public void serviceSyncsOnceWhenCreatedAndNotAgainWhenNoScheduleIsDue() throws Exception {
        signIn(null);
        addClient("Ann");
        ServiceController<DataSyncService> controller = Robolectric.buildService(DataSyncService.class).create().startCommand(0, 1);
        final DataSyncService service = controller.get();
        // Creating the service starts one sync at once; its task is awaited before the sheet is
        // read.
        waitUntil(() -> service.task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("Ann", server.rows(MyApplication.preferences.getString("sheetId", null)).get(1).get(1));

        SyncGoogleSpread first = service.task;
        // Ten more seconds of main-looper time must not start a new task, so service.task is still
        // the same object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(first, service.task);

        controller.startCommand(0, 2).destroy();
        // After a further start command and destroy, nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
