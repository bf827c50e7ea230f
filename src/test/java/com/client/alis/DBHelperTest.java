/*
 * Tests DBHelper against a real SQLite file: the upgrade from version 1, how updateClientsTable
 * treats an existing row, the pairwise column and value filters, and single-row updates, deletes
 * and clearing. AppTest resets the DBHelper singleton before each test, so every test gets a new
 * helper instance.
 */
package com.client.alis;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DBHelperTest extends AppTest {

    /**
     * Moves to the first row before reading, so only the first match is checked.
     */
    private String column(Cursor cursor, String name) {
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void versionOneTableIsCarriedIntoVersionTwo() {
        // Writes a version 1 database by hand under the helper's file name, so opening the helper
        // has to run its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("alis.db"), null);
        old.execSQL("CREATE TABLE clients(client_id INTEGER PRIMARY KEY AUTOINCREMENT, client_account TEXT, name TEXT,"
                + " phone_number TEXT, email TEXT, custom_field_purple TEXT, custom_field_red TEXT,"
                + " custom_field_green TEXT, custom_field_blue TEXT, appointments TEXT, createdAt TEXT, last_updated TEXT)");
        old.execSQL("INSERT INTO clients VALUES(7, 'a', 'Ann', '1', 'a@b', 'note', 'lead', 'Card', '2020-01-01 10:00', '3', 'c', 'u')");
        old.setVersion(1);
        old.close();

        // The old custom columns must come out under their new names: purple as notes, red as
        // status, green as payment_method and blue as last_payment.
        Cursor row = DBHelper.getInstance(app).getTableData("clients", "client_id", 7);
        assertEquals("note", column(row, "notes"));
        assertEquals("lead", column(row, "status"));
        assertEquals("Card", column(row, "payment_method"));
        assertEquals("2020-01-01 10:00", column(row, "last_payment"));
    }

    @Test
    public void updateKeepsTheAccountAndCreatedTimeOfTheInsert() {
        DBHelper db = DBHelper.getInstance(app);
        MyApplication.preferences.edit().putString("accountName", "first").commit();
        db.updateClientsTable(-1, "Ann", "1", "a@b", "n", "", "", "", "", "", "", "", "", "", "");
        // Backdates both timestamps so the later update can be seen to keep createdAt and renew
        // last_updated.
        assertTrue(db.UpdateTableItem("clients", "client_id", "1", "createdAt", "old", "last_updated", "old"));
        // Changing the account before the update checks that the stored client_account is kept,
        // not overwritten.
        MyApplication.preferences.edit().putString("accountName", "second").commit();

        assertTrue(db.updateClientsTable(1, "Anne", "2", "a@b", "n", "", "", "", "", "", "", "", "", "", ""));
        Cursor row = db.getTableData("clients", "client_id", 1);
        assertEquals("Anne", column(row, "name"));
        assertEquals("first", column(row, "client_account"));
        assertEquals("old", column(row, "createdAt"));
        assertEquals(Utils.currentDateTime(), column(row, "last_updated"));
        assertEquals(1, db.numberOfRows("clients"));
    }

    @Test
    public void queriesMatchEveryPairAndRejectAnOddCount() {
        DBHelper db = DBHelper.getInstance(app);
        db.updateClientsTable(-1, "Ann", "1", "a@b", "n", "", "", "", "", "", "", "", "", "", "");
        db.updateClientsTable(-1, "Ann", "2", "a@b", "n", "", "", "", "", "", "", "", "", "", "");
        assertEquals(2, db.numberOfRows("clients", "name", "Ann"));
        assertEquals(1, db.numberOfRows("clients", "name", "Ann", "phone_number", "2"));
        // A column given without a value makes getTableData return null and numberOfRows return 0
        // instead of running a query.
        assertNull(db.getTableData("clients", "name", "Ann", "phone_number"));
        assertEquals(0, db.numberOfRows("clients", "name"));
    }

    @Test
    public void updatesAndDeletesReachOnlyTheMatchingRows() {
        DBHelper db = DBHelper.getInstance(app);
        for (String phone : new String[]{"1", "2", "3"}) {
            db.updateClientsTable(-1, "Ann", phone, "a@b", "n", "", "", "", "", "", "", "", "", "", "");
        }
        // An int value is stored and read back as the text 40.
        assertTrue(db.UpdateTableItem("clients", "client_id", "2", "price", 40));
        assertEquals("40", column(db.getTableData("clients", "client_id", 2), "price"));
        // An update given no columns to set still reports success.
        assertTrue(db.UpdateTableItem("clients", "client_id", "1"));

        assertTrue(db.DeleteTableItem("clients", "client_id", 1));
        // A delete with two pairs matches only rows where both hold, so only the row with phone 2
        // goes.
        assertTrue(db.DeleteTableItem("clients", "name", "Ann", "phone_number", "2"));
        assertEquals(1, db.numberOfRows("clients"));
        assertTrue(db.clearTable("clients"));
        assertEquals(0, db.numberOfRows("clients"));
    }
}
