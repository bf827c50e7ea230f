/*
 * Copies the clients returned by alisDB.GetAllCLIENTsData into a Google spreadsheet on a
 * background thread. The spreadsheet id lives in the "sheetId" preference. If it is absent,
 * createSpreadSheet makes a titled spreadsheet, stores its id and writes the header row before any
 * data is written. Each run then clears the data rows and, when there are clients, rewrites the
 * header plus one 17-column row per client. Errors cancel the task so that onCancelled handles
 * them, and a successful run started from SigninActivity moves on to ViewClient.
 */
package com.client.alis;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncGoogleSpread extends AsyncTask<Void, Void, List<String>> {
    private Sheets mService = null;
    private Exception mLastError = null;
    private Context ctx;
    private Activity activity;
    /**
     * Shared database instance obtained in the constructor; it is read only from doInBackground.
     */
    private DBHelper alisDB;

    private ProgressDialog mProgress;

    /**
     * The progress message depends on whether an account and a sheet id are already stored. With a
     * null activity no dialog exists, and onCancelled then reports any failure only as "Request
     * cancelled.".
     */
    SyncGoogleSpread(GoogleAccountCredential credential, Context ctx, @Nullable Activity activity) {
        this.ctx = ctx;
        this.activity = activity;

        alisDB = DBHelper.getInstance(ctx);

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
        // A root URL stored under "apiRootUrl" overrides the service default.
        mService = new Sheets.Builder(transport, jsonFactory, credential)
                .setRootUrl(MyApplication.preferences.getString("apiRootUrl", Sheets.DEFAULT_ROOT_URL))
                .setApplicationName("Alis")
                .build();
    }

    /**
     * Background task to call Google Spreadsheet API.
     * @param params no parameters needed for this task.
     */
    @Override
    protected List<String> doInBackground(Void... params) {
        List<String> result = null;
        try {
            // A thrown exception is kept in mLastError, and cancel(true) makes AsyncTask call
            // onCancelled instead of onPostExecute.
            result = sendDataToApi();
        } catch (Exception e) {
            mLastError = e;
            cancel(true);
        }
        return result;
    }

    /**
     * Writes all stored clients to the spreadsheet, creating the spreadsheet first if needed.
     * @return messages to show to the user.
     * @throws IOException
     */
    private List<String> sendDataToApi() throws IOException {
        List<String> results = new ArrayList<String>();

        String sheetId = MyApplication.preferences.getString("sheetId", null);
        // createSpreadSheet stores the new id with apply(), which updates the in-memory
        // preferences at once, so the re-read below already sees it.
        if(sheetId == null)
            createSpreadSheet();

        sheetId = MyApplication.preferences.getString("sheetId", null);
        if(sheetId == null) {
            results.add("Sheet not Created. Please check permissions and try again.");
        } else {
            ArrayList<DataModel> CLIENTData = alisDB.GetAllCLIENTsData();

            // The rows below the header are emptied first, so clients deleted here leave the sheet
            // too. With no clients, nothing more is written and "lastSynchronized" keeps its old
            // value. The returned list holds a message only when no spreadsheet id is stored.
            mService.spreadsheets().values().clear(sheetId, "Sheet1!A2:Q", new ClearValuesRequest()).execute();
            if (CLIENTData.size() > 0) {
                // payData starts with the header row, so the write from A1 below restores the
                // header. For example, 3 clients give 4 rows that fill A1:Q4, while any cleared
                // rows below row 4 stay empty.
                List<List<Object>> payData = new ArrayList<>();

                List<Object> HeaderValues = new ArrayList<>();
                for(int i=0; i<Utils.SHEET_HEADERS.length; i++)
                    HeaderValues.add(i, Utils.SHEET_HEADERS[i]);
                payData.add(HeaderValues);

                for (DataModel aCLIENTData : CLIENTData) {
                    // Positions 0 to 16 map to columns A to Q, matching the cleared and updated
                    // ranges.
                    List<Object> data = new ArrayList<>();
                    data.add(0, aCLIENTData.getId());
                    data.add(1, aCLIENTData.getName());
                    data.add(2, aCLIENTData.getLastUpdated());
                    data.add(3, aCLIENTData.getCreatedAt());
                    data.add(4, aCLIENTData.getPhoneNumber());
                    data.add(5, aCLIENTData.getEmail());
                    data.add(6, aCLIENTData.getNotes());
                    data.add(7, aCLIENTData.getStatus());
                    data.add(8, aCLIENTData.getAddress());
                    data.add(9, aCLIENTData.getLeadSource());
                    data.add(10, aCLIENTData.getProductName());
                    data.add(11, aCLIENTData.getPrice());
                    data.add(12, aCLIENTData.getDiscount());
                    data.add(13, aCLIENTData.getCompanyName());
                    data.add(14, aCLIENTData.getPaymentMethod());
                    data.add(15, aCLIENTData.getLastPayment());
                    data.add(16, aCLIENTData.getAppointments());
                    payData.add(data);
                }

                ValueRange body = new ValueRange().setValues(payData);
                // RAW stores the values exactly as given, without parsing them as formulas or
                // numbers.
                mService.spreadsheets().values().update(sheetId, "Sheet1!A:Q", body)
                        .setValueInputOption("RAW")
                        .execute();

                // The sync time is recorded only after the update call returns. An exception in
                // either API call skips this line and cancels the task.
                MyApplication.preferences.edit().putString("lastSynchronized", Utils.currentDateTime()).apply();
            }
        }
        return results;
    }

    /**
     * This runs only when no id is stored. The id is saved before the header append, so if that
     * append throws, the next run finds the id and does not create another spreadsheet; a later
     * run with clients rewrites row 1 anyway.
     */
    private Spreadsheet createSpreadSheet() throws IOException {
        Spreadsheet mSpreadsheet = new Spreadsheet();
        SpreadsheetProperties spreadsheetProperties = new SpreadsheetProperties();
        spreadsheetProperties.setTitle("Alis-Data");
        mSpreadsheet = mSpreadsheet.setProperties(spreadsheetProperties);

        Spreadsheet newSpreadSheet = mService.spreadsheets().create(mSpreadsheet).execute();
        String sheetId = newSpreadSheet.getSpreadsheetId();
        MyApplication.preferences.edit().putString("sheetId", sheetId).apply();

        List<Object> HeaderValues = new ArrayList<>();
        for(int i=0; i<Utils.SHEET_HEADERS.length; i++)
            HeaderValues.add(i, Utils.SHEET_HEADERS[i]);
        List<List<Object>> payData = Collections.singletonList(HeaderValues);

        ValueRange body = new ValueRange().setValues(payData);
        // Appending to A1:Q1 of the new, empty sheet places the header in row 1.
        mService.spreadsheets().values().append(sheetId, "Sheet1!A1:Q1", body)
                .setValueInputOption("RAW")
                .execute();
        return newSpreadSheet;
    }

    @Override
    protected void onPreExecute() {
        if(activity != null) {
            mProgress.show();
        }
    }

    @Override
    protected void onPostExecute(List<String> output) {
        if(activity != null) {
            mProgress.dismiss();
        }
        if (output == null) {
            Toast.makeText(ctx, "No results returned.", Toast.LENGTH_LONG).show();
        } else {
            // Only a non-empty message list is shown, one message per line.
            if(output.size() != 0)
                Toast.makeText(ctx, TextUtils.join("\n", output), Toast.LENGTH_LONG).show();
            // Only a run started from SigninActivity moves on, and the extra matches the one
            // SigninActivity sets when it skips ahead by itself.
            if(activity != null && activity instanceof SigninActivity) {
                Intent viewClientsActivity = new Intent(ctx, ViewClient.class);
                viewClientsActivity.putExtra("signInActivity", "yes");
                ctx.startActivity(viewClientsActivity);
                activity.finish();
            }
        }
    }

    @Override
    protected void onCancelled() {
        if(activity != null) {
            mProgress.dismiss();
        }
        // Unlike in SyncGoogleCalendar, errors are not shown when there is no activity; they fall
        // through to the "Request cancelled." toast.
        if (mLastError != null && activity != null) {
            if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) mLastError)
                                .getConnectionStatusCode());
            } else if (mLastError instanceof UserRecoverableAuthIOException) {
                // Launched from the hosting activity so that the result reaches its
                // onActivityResult under Utils.REQUEST_AUTHORIZATION; the sync is not retried
                // here.
                activity.startActivityForResult(
                        ((UserRecoverableAuthIOException) mLastError).getIntent(),
                        Utils.REQUEST_AUTHORIZATION);
            } else {
                Toast.makeText(ctx, "The following error occurred:\n"
                        + mLastError.getLocalizedMessage() + mLastError.getMessage() + mLastError.getCause(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, "Request cancelled.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reachable only with a non-null activity, which the Play services dialog needs as its host.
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
