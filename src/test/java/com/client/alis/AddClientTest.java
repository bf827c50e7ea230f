/*
 * Robolectric tests of the client form: saving a new client with an optional date field, the order
 * of the required-field checks, editing a stored row in place, and the permission round trip of
 * the call action. The static helpers pick, fill, click and text drive the views and are also
 * imported by AddEventTest.
 */
package com.client.alis;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class AddClientTest extends AppTest {

    @Test
    public void addClientWithLastPaymentSavesRowAndOpensList() {
        signIn("sheet-1");
        ViewClient list = Robolectric.buildActivity(ViewClient.class).setup().get();
        // The add screen is reached from the list's add menu item and built from the very intent
        // that item started.
        shadowOf(list).clickMenuItem(R.id.action_add);
        AddClient a = Robolectric.<AddClient>buildActivity(AddClient.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Saving an empty form is refused first, with the client name named as missing.
        click(a, R.id.saveButton);
        assertEquals("Please Enter Client Name.", getTextOfLatestToast());

        fill(a, "Bob", "555-0199", "bob@example.com", "likes tea");
        // Choosing an optional field in the dialog shows it on the form; choosing it a second time
        // only toasts and leaves that dialog open, so it is dismissed by hand.
        click(a, R.id.addAdditionalField);
        Dialog fields = ShadowDialog.getLatestDialog();
        fields.findViewById(R.id.lastPayment).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lastPayment).getVisibility());
        click(a, R.id.addAdditionalField);
        ShadowDialog.getLatestDialog().findViewById(R.id.lastPayment).performClick();
        assertEquals("Field Already added.", getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        // Month 2 means March because DatePicker months start at 0, so the field reads 2024-03-15
        // 09:30.
        pick(a.findViewById(R.id.lastPayment), 2024, 2, 15, 9, 30);
        assertEquals("2024-03-15 09:30", text(a, R.id.lastPayment));

        click(a, R.id.saveButton);
        // The row is looked up by client_account equal to ACCOUNT, so the save must have stored
        // the signed-in account.
        try (Cursor c = DBHelper.getInstance(app).getTableData("clients", "client_account", ACCOUNT)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Bob", c.getString(c.getColumnIndex("name")));
            assertEquals("2024-03-15 09:30", c.getString(c.getColumnIndex("last_payment")));
        }
        // After saving, the form starts the list screen and finishes itself.
        assertEquals(ViewClient.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void requiredFieldsAreCheckedInOrder() {
        AddClient a = Robolectric.buildActivity(AddClient.class, new Intent(app, AddClient.class)).setup().get();
        // Each save fixes the field missing in the one before, showing that the checks run phone,
        // then email (a text without @ is refused), then notes, stopping at the first failure.
        fill(a, "Bob", "", "bob@example.com", "n");
        click(a, R.id.saveButton);
        assertEquals("Please Enter Phone Number.", getTextOfLatestToast());
        fill(a, "Bob", "555", "bob.example.com", "n");
        click(a, R.id.saveButton);
        assertEquals("Please Enter Client Email.", getTextOfLatestToast());
        fill(a, "Bob", "555", "bob@example.com", "");
        click(a, R.id.saveButton);
        assertEquals("Please Enter Appointmentss.", getTextOfLatestToast());
        // None of the refused saves may have inserted a row.
        assertEquals(0, DBHelper.getInstance(app).numberOfRows("clients"));
    }

    @Test
    public void editFillsFormAndUpdatesTheSameRow() {
        signIn("sheet-1");
        // addClient passes "active" as the first optional field, which the form shows as status;
        // address was left empty and stays hidden.
        addClient("Ann", "active");
        AddClient a = edit();
        assertEquals(app.getString(R.string.updateContact), text(a, R.id.textView));
        assertEquals("Ann", text(a, R.id.name));
        assertEquals("ann@example.com", text(a, R.id.email));
        assertEquals("active", text(a, R.id.status));
        assertEquals(View.VISIBLE, a.findViewById(R.id.status).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.address).getVisibility());

        ((TextView) a.findViewById(R.id.phoneNumber)).setText("555-0111");
        // Saving in edit mode must change row 1 in place: still one row, the same client_id, the
        // new phone and the status kept.
        click(a, R.id.saveButton);
        try (Cursor c = DBHelper.getInstance(app).getTableData("clients")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("client_id")));
            assertEquals("555-0111", c.getString(c.getColumnIndex("phone_number")));
            assertEquals("active", c.getString(c.getColumnIndex("status")));
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void callActionAsksPermissionThenCalls() {
        signIn("sheet-1");
        addClient("Ann");
        AddClient a = edit();
        shadowOf(a).clickMenuItem(R.id.action_call);
        // The first tap only requests CALL_PHONE with request code 0, and a denied result gives a
        // toast without starting a call.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.CALL_PHONE};
        a.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You did not give permission to call", getTextOfLatestToast());

        // The permission is granted on the application as well as in the result before a call
        // intent is expected; the number is the fixed phone that addClient stores.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        a.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    /** Taps a date field and sets the date (month 0-based) and time in the picker dialog. */
    static void pick(View field, int y, int m, int d, int h, int min) {
        field.performClick();
        // The picker is the latest dialog opened by the tap; date_time_set confirms both pickers
        // at once and writes the result into the tapped field.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(y, m, d);
        TimePicker time = picker.findViewById(R.id.time_picker);
        time.setHour(h);
        time.setMinute(min);
        picker.findViewById(R.id.date_time_set).performClick();
    }

    /**
     * Sets all four required fields at once; an empty string leaves that field blank for the
     * required-field checks.
     */
    static void fill(Activity a, String name, String phone, String email, String notes) {
        ((TextView) a.findViewById(R.id.name)).setText(name);
        ((TextView) a.findViewById(R.id.phoneNumber)).setText(phone);
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.notes)).setText(notes);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Casts the view, so id must name a TextView or one of its subclasses.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
