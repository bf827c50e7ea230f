/*
 * Drives the ViewClient screen under Robolectric. Each test seeds an account and clients through
 * the inherited helpers, builds the activity, and then checks what it shows, the Intent or service
 * the shadows recorded, the stored preferences and the database rows. Rows are read back by asking
 * the list adapter for each view, so a check covers every item the adapter holds. Started
 * activities are only recorded, not launched, and started() pops the next recorded Intent, so each
 * call consumes one start.
 */
package com.client.alis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewClientTest extends AppTest {

    /**
     * Runs create, start, resume and visible, then drains the main looper so anything posted to
     * the main thread during startup has run before the test asserts.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in, stores the named clients and opens the client list. */
    private ViewClient openList(String... clients) {
        // Clients are stored before the activity is built, so they are already in place when it
        // first loads its list.
        signIn("sheet-1");
        for (String name : clients) {
            addClient(name);
        }
        return open(ViewClient.class);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Asks the adapter for a fresh view per position (no recycled view) instead of reading
        // laid-out children, so filtered results can be read even for rows that are not yet laid
        // out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.clientName)).getText().toString());
        }
        return names;
    }

    private static String started(Activity activity) {
        // If nothing was started, getNextStartedActivity gives null and the chained call throws,
        // which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void drawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void listShowsTheSignedInAccountsClientsAndOpensOneForEditing() {
        MyApplication.preferences.edit().putString("accountName", "bob@example.com").commit();
        addClient("Other");
        ViewClient activity = openList("Ann", "Bob");
        ListView list = activity.findViewById(R.id.contactList);
        assertEquals(View.GONE, activity.findViewById(R.id.addText).getVisibility());
        assertEquals(Arrays.asList("Ann", "Bob"), names(list));
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("screen=View Client"));
        // getChildAt works because setup has laid the list out; child 1 is Bob.
        View row = list.getChildAt(1);
        assertTrue(((TextView) row.findViewById(R.id.created)).getText().toString().startsWith("Created:"));
        assertTrue(((TextView) row.findViewById(R.id.lastUpdated)).getText().toString().startsWith("Updated:"));

        // The expected id is read from the database's own order, so the test assumes list
        // positions follow GetAllCLIENTsData order.
        list.performItemClick(row, 1, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddClient.class.getName(), edit.getComponent().getClassName());
        assertEquals(DBHelper.getInstance(app).GetAllCLIENTsData().get(1).getId(), edit.getIntExtra("id", -1));
    }

    @Test
    public void emptyListShowsThePlaceholder() {
        // With no clients the list is hidden and the placeholder shown, and the sync service is
        // still started.
        ViewClient activity = openList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contactList).getVisibility());
        assertEquals(DataSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signedOutListSendsToSignIn() {
        // Finishing in onCreate ends the launch there, as on a device: no start, post-create or resume.
        ViewClient activity = Robolectric.buildActivity(ViewClient.class).create().get();
        assertEquals("Please login first ...", ShadowToast.getTextOfLatestToast());
        assertEquals(SigninActivity.class.getName(), started(activity));
    }

    @Test
    public void searchFiltersNamesAndCollapseRestores() {
        ViewClient activity = openList("Ann", "Bob", "Daniel");
        ListView list = activity.findViewById(R.id.contactList);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view must be expanded before the query is set. Passing false filters through
        // text change without submitting, and "an" keeping Ann and Daniel shows the match ignores
        // case.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("an", false);
        assertEquals(Arrays.asList("Ann", "Daniel"), names(list));

        // Collapsing must bring back all three names, not leave the last filter applied.
        search.collapseActionView();
        assertEquals(Arrays.asList("Ann", "Bob", "Daniel"), names(list));
    }

    @Test
    public void deleteButtonConfirmsThenRemovesTheClient() {
        ViewClient activity = openList("Ann");
        ListView list = activity.findViewById(R.id.contactList);

        list.getChildAt(0).findViewById(R.id.deleteContact).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click finish before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, DBHelper.getInstance(app).GetAllCLIENTsData().size());
        // After a delete the screen starts a new ViewClient rather than only refreshing its
        // adapter.
        assertEquals(ViewClient.class.getName(), started(activity));
    }

    @Test
    public void logoutKeepsLastAccountAndOpensSignIn() {
        ViewClient activity = openList();
        drawerItem(activity, R.id.logout);

        // Logout copies the signed-in name to lastAccountName and removes accountName.
        assertEquals(ACCOUNT, MyApplication.preferences.getString("lastAccountName", null));
        assertEquals(null, MyApplication.preferences.getString("accountName", null));
        assertEquals(SigninActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerGreetsTheAccountAndOpensSettingsAndHome() {
        ViewClient list = openList();
        NavigationView nav = list.findViewById(R.id.navigation_drawer);
        assertEquals("Hi (" + ACCOUNT + "),", ((TextView) nav.getHeaderView(0).findViewById(R.id.header)).getText().toString());
        drawerItem(list, R.id.settings);
        assertEquals(Settings.class.getName(), started(list));

        // Settings is built separately because the drawer click only recorded its Intent; its own
        // drawer must lead back to ViewClient.
        Settings settings = open(Settings.class);
        drawerItem(settings, R.id.appHome);
        assertEquals(ViewClient.class.getName(), started(settings));
    }
}
