/*
 * Stores client records in one SQLite table, clients, and gives the rest of the app helpers to
 * read, insert, update and delete them. A shared instance comes from getInstance, built on the
 * application context. onCreate creates the table and onUpgrade moves version 1 data into the
 * version 2 layout. Most lookups go through getTableData, which turns alternating field-name and
 * value arguments into a WHERE clause joined by AND; existence checks, row counts and client
 * listing build on its cursor. updateClientsTable picks update or insert by whether a row with the
 * given client_id already exists.
 */
package com.client.alis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = "alis.db";
    // Database Version
    private static final int DATABASE_VERSION = 2;

    /**
     * The one helper returned by getInstance; null until the first call.
     */
    private static DBHelper sInstance;

    /**
     * Column names and the table name, package-private so callers such as the contact list can
     * pass them to the query and delete helpers.
     */
    final String CREATED_AT = "createdAt", LAST_UPDATED = "last_updated", TABLE_NAME = "clients", CLIENT_ID = "client_id",
            CLIENT_ACCOUNT = "client_account", NAME = "name", PHONE_NUMBER = "phone_number", EMAIL = "email", NOTES = "notes",
            STATUS = "status", ADDRESS = "address",  LEAD_SOURCE = "lead_source",PRODUCT_NAME = "product_name",
            PRICE = "price", DISCOUNT = "discount", COMPANY_NAME = "company_name", PAYMENT_METHOD = "payment_method",
            LAST_PAYMENT = "last_payment",APPOINTMENTS = "appointments";



    /**
     * client_id is an autoincrement integer key and every other column is TEXT defaulting to the
     * empty string, so price, discount and timestamps are stored as strings and columns left out
     * of an insert still get a value.
     */
    private final String CREATE_TABLE_CLIENTS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + CLIENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CLIENT_ACCOUNT
                    + " TEXT DEFAULT ''," + NAME + " TEXT DEFAULT ''," + PHONE_NUMBER + " TEXT DEFAULT ''," + EMAIL
                    + " TEXT DEFAULT ''," + NOTES + " TEXT DEFAULT ''," + STATUS + " TEXT DEFAULT ''," + ADDRESS + " TEXT DEFAULT ''," + LEAD_SOURCE + " TEXT DEFAULT ''," + PRODUCT_NAME
                    + " TEXT DEFAULT ''," + PRICE + " TEXT DEFAULT ''," + DISCOUNT + " TEXT DEFAULT ''," + COMPANY_NAME + " TEXT DEFAULT ''," + PAYMENT_METHOD
                    + " TEXT DEFAULT ''," + LAST_PAYMENT + " TEXT DEFAULT ''," + APPOINTMENTS + " TEXT DEFAULT ''," + CREATED_AT + " TEXT DEFAULT ''," + LAST_UPDATED + " TEXT DEFAULT '' )";


    /**
     * Version 2 here is what makes the framework call onUpgrade on a device holding a version 1
     * database.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Synchronized so two threads asking at once still get a single instance; the application
     * context is kept so the helper does not hold on to an activity.
     */
    static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS lets onUpgrade call this again after a rebuild without failing; a
            // SQLException is only printed.
            db.execSQL(CREATE_TABLE_CLIENTS);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Renames the old table, creates the new table under the original name, then copies rows
        // across; the rename has to come first because the name must be free before the create.
        // The old custom_field_purple, red, green and blue columns land in notes, status,
        // payment_method and last_payment, and columns not listed in the copy keep their empty
        // default.
        String[] upgradeQueryVersion2 = {
                "ALTER TABLE " + TABLE_NAME + " RENAME TO tmp_" + TABLE_NAME + "",
                CREATE_TABLE_CLIENTS,
                "INSERT INTO " + TABLE_NAME + "(" + CLIENT_ID + ", " + CLIENT_ACCOUNT + "," + NAME + "," + PHONE_NUMBER + "," + EMAIL + "," + NOTES + ","
                        + STATUS + "," + PAYMENT_METHOD + "," + LAST_PAYMENT + "," + APPOINTMENTS + "," + CREATED_AT + "," + LAST_UPDATED + ") "
                        + "SELECT " + CLIENT_ID + "," + CLIENT_ACCOUNT + "," + NAME + "," + PHONE_NUMBER + "," + EMAIL + "," + "custom_field_purple" + ","
                        + "custom_field_red" + "," + "custom_field_green" + "," + "custom_field_blue" + "," + APPOINTMENTS + "," + CREATED_AT + "," + LAST_UPDATED + " FROM tmp_" + TABLE_NAME + ""

        };

        // Only the 1-to-2 step has a migration; any other version pair goes straight to onCreate.
        // If one statement throws, the rest of the list is skipped and the exception is printed.
        if (oldVersion == 1 && newVersion == 2) {
            try {

                for (String query : upgradeQueryVersion2) {
                    db.execSQL(query);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Runs on every upgrade; after a migration the table already exists and IF NOT EXISTS
        // makes this a no-op.
        onCreate(db);
    }

    /**
     * Writes one client. Example: client_id 7 with a stored row 7 updates row 7 and refreshes
     * last_updated; client_id 7 with no stored row inserts a new row whose id SQLite assigns,
     * because client_id is not put into the insert values.
     */
    boolean updateClientsTable(int client_id, String name, String phone_number, String email, String notes, String status,
                               String address, String lead_source, String product_name, String price, String discount,
                               String company_name, String payment_method, String last_payment, String appointments) {
        boolean isDataInserted;
        SQLiteDatabase db = this.getWritableDatabase();
        // Holds the update's row count or the insert's new row id; -1 is what insert returns when
        // it fails.
        long rowUpdated_Inserted = 0;
        ContentValues contentValues = new ContentValues();

        // Uses the int form of the existence check, so the id is compared as a number.
        if (CheckIsDataAlreadyInDBorNot(TABLE_NAME, CLIENT_ID, client_id)) {
            // The update branch leaves client_account and createdAt untouched, so a record keeps
            // its account and creation time.
            contentValues.put(NAME, name);
            contentValues.put(PHONE_NUMBER, phone_number);
            contentValues.put(EMAIL, email);
            contentValues.put(NOTES, notes);
            contentValues.put(STATUS, status);
            contentValues.put(ADDRESS, address);
            contentValues.put(LEAD_SOURCE, lead_source);
            contentValues.put(PRODUCT_NAME, product_name);
            contentValues.put(PRICE, price);
            contentValues.put(DISCOUNT, discount);
            contentValues.put(COMPANY_NAME, company_name);
            contentValues.put(PAYMENT_METHOD, payment_method);
            contentValues.put(LAST_PAYMENT, last_payment);
            contentValues.put(APPOINTMENTS, appointments);
            contentValues.put(LAST_UPDATED, Utils.currentDateTime());

            try {

                // The id is an int, so it is written straight into the WHERE clause.
                rowUpdated_Inserted = db.update(TABLE_NAME, contentValues, CLIENT_ID + " = " + client_id, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            isDataInserted = !(rowUpdated_Inserted == -1);

        } else {
            contentValues.put(NAME, name);
            // A new row is tagged with the saved account name when there is one; without it
            // client_account keeps its empty default.
            String accountName = MyApplication.preferences.getString("accountName", null);
            if(accountName != null)
                contentValues.put(CLIENT_ACCOUNT, accountName);
            contentValues.put(PHONE_NUMBER, phone_number);
            contentValues.put(EMAIL, email);
            contentValues.put(NOTES, notes);
            contentValues.put(STATUS, status);
            contentValues.put(ADDRESS, address);
            contentValues.put(LEAD_SOURCE, lead_source);
            contentValues.put(PRODUCT_NAME, product_name);
            contentValues.put(PRICE, price);
            contentValues.put(DISCOUNT, discount);
            contentValues.put(COMPANY_NAME, company_name);
            contentValues.put(PAYMENT_METHOD, payment_method);
            contentValues.put(LAST_PAYMENT, last_payment);
            contentValues.put(APPOINTMENTS, appointments);
            // The two timestamps come from separate currentDateTime calls, so they can differ if
            // the clock moves between them.
            contentValues.put(CREATED_AT, Utils.currentDateTime());
            contentValues.put(LAST_UPDATED, Utils.currentDateTime());

            try {

                rowUpdated_Inserted = db.insert(TABLE_NAME, null, contentValues);

            } catch (SQLException e) {
                e.printStackTrace();
            }

            isDataInserted = !(rowUpdated_Inserted == -1);


        }
        return isDataInserted;
    }

    /**
     * Returns each client row whose client_account equals the saved account name, one DataModel
     * per row in cursor order; an empty list when none match.
     */
    public ArrayList<DataModel> GetAllCLIENTsData() {

        ArrayList<DataModel> array_list = new ArrayList<>();

        String accountName = MyApplication.preferences.getString("accountName", null);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = getTableData(TABLE_NAME, CLIENT_ACCOUNT, accountName);

        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        res.moveToFirst();
        while (!res.isAfterLast()) {
            DataModel dataModel = new DataModel();
            dataModel.setId(res.getInt(res.getColumnIndex(CLIENT_ID)));
            dataModel.setName(res.getString(res.getColumnIndex(NAME)));
            dataModel.setPhoneNumber(res.getString(res.getColumnIndex(PHONE_NUMBER)));
            dataModel.setEmail(res.getString(res.getColumnIndex(EMAIL)));
            dataModel.setNotes(res.getString(res.getColumnIndex(NOTES)));
            dataModel.setStatus(res.getString(res.getColumnIndex(STATUS)));
            dataModel.setAddress(res.getString(res.getColumnIndex(ADDRESS)));
            dataModel.setLeadSource(res.getString(res.getColumnIndex(LEAD_SOURCE)));
            dataModel.setProductName(res.getString(res.getColumnIndex(PRODUCT_NAME)));
            dataModel.setPrice(res.getString(res.getColumnIndex(PRICE)));
            dataModel.setDiscount(res.getString(res.getColumnIndex(DISCOUNT)));
            dataModel.setCompanyName(res.getString(res.getColumnIndex(COMPANY_NAME)));
            dataModel.setLastPayment(res.getString(res.getColumnIndex(LAST_PAYMENT)));
            dataModel.setPaymentMethod(res.getString(res.getColumnIndex(PAYMENT_METHOD)));
            dataModel.setAppointments(res.getString(res.getColumnIndex(APPOINTMENTS)));
            dataModel.setCreatedAt(res.getString(res.getColumnIndex(CREATED_AT)));
            dataModel.setLastUpdated(res.getString(res.getColumnIndex(LAST_UPDATED)));


            array_list.add(dataModel);
            res.moveToNext();
        }
        // The list keeps only values already read out, so the cursor can be released here.
        res.close();

        return array_list;
    }

    /**
     * Varargs form: takes alternating field names and values as getTableData does and reports
     * whether any row matches them all.
     */
    private boolean CheckIsDataAlreadyInDBorNot(String TableName, String... parameters) {
        boolean isExist;
        Cursor cursor = getTableData(TableName, parameters);
        if (cursor.getCount() <= 0) {
            cursor.close();
            //result is not exists
            isExist = false;
        } else {
            //result is exists
            cursor.close();
            isExist = true;
        }
        return isExist;
    }

    /**
     * Int form: the same check for one field compared with an integer, which updateClientsTable
     * uses to test whether a client_id exists.
     */
    private boolean CheckIsDataAlreadyInDBorNot(String TableName, String dbField, int Value) {
        boolean isExist;
        Cursor cursor = getTableData(TableName, dbField, Value);
        if (cursor.getCount() <= 0) {
            cursor.close();
            //result is not exists
            isExist = false;
        } else {
            //result is exists
            cursor.close();
            isExist = true;
        }
        return isExist;
    }

    /**
     * True only when a matching row exists and Utils.dateTimeComparator, given FLAG_LESS, accepts its
     * stored updatedField value against newUpdatedDate.
     */
    boolean CheckIsUpdated(String TableName, String dbfield, String fieldValue, String updatedField, String newUpdatedDate) {

        boolean isUpdated = false;
        Cursor cursor = getTableData(TableName, dbfield, fieldValue);
        if (cursor.getCount() <= 0) {
            cursor.close();
            //result is not exists
        } else {
            //result is exists
            cursor.moveToFirst();
            if (Utils.dateTimeComparator(cursor.getString(cursor.getColumnIndex(updatedField)), newUpdatedDate, Utils.FLAG_LESS))
                isUpdated = true;
            cursor.close();
        }
        return isUpdated;
    }

    /**
     * informations[0] and [1] are the key field and its value; the rest are field/value pairs to
     * set. Example: ("client_id", "5", "name", "Ann", "status", "won") sets name and status on the
     * row whose client_id is 5. With two or fewer entries nothing is written and the result is
     * still true; true means no exception, not that a row matched.
     */
    boolean UpdateTableItem(String TABLE_NAME, String... informations) {
        boolean result = true;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            if (informations.length > 2) {
                for (int i = 2; i < informations.length; i += 2) {
                    contentValues.put(informations[i], informations[i + 1]);
                }
                // The key value is bound as an argument rather than spliced into the SQL.
                db.update(TABLE_NAME, contentValues, informations[0] + " = ?", new String[]{String.valueOf(informations[1])});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Sets one integer column on rows whose dbPrimaryField equals dbPrimaryValue, returning false
     * only when an exception is thrown.
     */
    boolean UpdateTableItem(String TABLE_NAME, String dbPrimaryField, String dbPrimaryValue, String dbField, int dbValue) {
        boolean result;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(dbField, dbValue);
            db.update(TABLE_NAME, contentValues, dbPrimaryField + " = ?", new String[]{String.valueOf(dbPrimaryValue)});
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns a cursor over the whole table, or over rows matching every field/value pair given.
     * Example: table clients with ("client_account", "x", "status", "won") runs "SELECT  * FROM
     * clients where client_account=? AND status=?" with arguments x and won. Returns null if the
     * query throws; callers own the cursor and must close it.
     */
    Cursor getTableData(String TABLE_NAME, String... informations) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String countQuery;
            String[] selectionArgs = null;
            if (informations.length != 0) {
                String conditionalParameters = "";
                // Pairs of field name and value; values are bound as arguments
                selectionArgs = new String[(informations.length + 1) / 2];
                for (int i = 0; i < informations.length; i += 2) {
                    conditionalParameters += informations[i] + "=?";
                    selectionArgs[i / 2] = String.valueOf(informations[i + 1]);
                    // AND goes only between pairs: with four entries it is added after i = 0 but
                    // not after i = 2, the last pair.
                    if (informations.length > 2 && i < informations.length - 2)
                        conditionalParameters += " AND ";
                }
                countQuery = "SELECT  * FROM " + TABLE_NAME + " where " + conditionalParameters;
            } else
                countQuery = "SELECT  * FROM " + TABLE_NAME;

            cursor = db.rawQuery(countQuery, selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Int form of the single-field lookup; the integer is written into the SQL rather than bound.
     */
    Cursor getTableData(String TABLE_NAME, String dbField, int Value) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String countQuery = "SELECT  * FROM " + TABLE_NAME + " where " + dbField + "=" + Value;
            cursor = db.rawQuery(countQuery, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Counts rows matching the same field/value pairs as getTableData, with no pairs counting the
     * whole table; 0 when the lookup throws.
     */
    int numberOfRows(String TABLE_NAME, String... information) {
        int count = 0;
        try {
            Cursor cursor = getTableData(TABLE_NAME, information);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Deletes every row, then runs VACUUM to give the freed space back to the database file; an
     * empty table is left alone. The result is true in both cases.
     */
    boolean clearTable(String TABLE_NAME) {
        boolean result = true;
        if (numberOfRows(TABLE_NAME) > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from " + TABLE_NAME);
            db.execSQL("vacuum");
            result = true;
        }
        return result;
    }

    /**
     * Deletes rows where the field equals an integer and returns true unless the statement throws,
     * whether or not a row matched. The contact list's delete button calls this with client_id.
     */
    boolean DeleteTableItem(String TABLE_NAME, String dbField, int value) {
        boolean result = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String countQuery = "DELETE FROM " + TABLE_NAME + " where " + dbField + "=" + value;
            db.execSQL(countQuery);
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * information[0] is the table, followed by field/value pairs. Example: ("clients", "name",
     * "Ann", "status", "won") runs "DELETE FROM clients where name=? AND status=?". Nothing runs
     * and false is returned when no arguments are given or the table has no rows at all.
     */
    boolean DeleteTableItem(String... information) {
        boolean result = false;
        if (information.length != 0) {
            if (numberOfRows(information[0]) > 0) {
                SQLiteDatabase db = this.getWritableDatabase();
                String conditionalParameters = "";
                // First entry is the table, then pairs of field name and value
                Object[] bindArgs = new Object[information.length / 2];
                for (int i = 1; i < information.length; i += 2) {
                    conditionalParameters += information[i] + "=?";
                    // i runs 1, 3, 5 and so on, so i / 2 fills bindArgs slots 0, 1, 2 in order.
                    bindArgs[i / 2] = String.valueOf(information[i + 1]);
                    // AND follows every pair but the last: with five entries it is added after i =
                    // 1 but not after i = 3.
                    if (information.length > 2 && i < information.length - 2)
                        conditionalParameters += " AND ";
                }
                String countQuery = "DELETE FROM " + information[0] + " where " + conditionalParameters;
                db.execSQL(countQuery, bindArgs);
                result = true;
            }
        }
        return result;
    }

    /**
     * A query with no column list returns all columns, so the cursor's column names are the
     * table's columns in table order, read without stepping through any row.
     */
    public String[] getTableColumns(String TABLE_NAME) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor dbCursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        String[] columnNames = dbCursor.getColumnNames();
        dbCursor.close();
        return columnNames;
    }

}
