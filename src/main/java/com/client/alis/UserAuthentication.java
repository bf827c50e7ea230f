/*
 * Drives Google sign-in for an activity. getResultsFromApi checks Google Play services, then a
 * selected account, then the network, and only when all three pass does it run SyncGoogleSpread
 * with the shared credential. A missing account is filled from the stored preference or from the
 * account picker, after GET_ACCOUNTS has been granted. Screens started for a Play services fix,
 * the picker or authorization report back through onActivityResult, which the hosting activity
 * must forward so the chain resumes. mCredential is the state carried between these calls.
 */
package com.client.alis;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

/**
 * Sign-in flow of SigninActivity: checks Google Play services, picks the account, then creates
 * the spreadsheet through SyncGoogleSpread, which opens the client list.
 */
public class UserAuthentication {

    /**
     * Both are kept for the whole flow: context for checks and toasts, activity for dialogs,
     * permission requests and screens started for a result.
     */
    private Context context;
    private Activity activity;
    /**
     * Package-visible credential that is handed to SyncGoogleSpread; its selected account name
     * decides whether getResultsFromApi has to pick an account.
     */
    GoogleAccountCredential mCredential;

    UserAuthentication(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        // ExponentialBackOff makes the Google client wait longer before each retry of a failed
        // request.
        mCredential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(),
                Arrays.asList(Utils.SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    /**
     * Each step that cannot go on yet starts the screen that fixes it; its result comes back
     * through onActivityResult, which calls this again.
     */
    void getResultsFromApi() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);

        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            // If the error cannot be resolved by the user, nothing is shown and the flow stops
            // here.
            if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
                apiAvailability.getErrorDialog(activity, connectionStatusCode,
                        Utils.REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!Utils.isDeviceOnline(context)) {
            Toast.makeText(context, "Network not Available ...", Toast.LENGTH_LONG).show();
        } else {
            new SyncGoogleSpread(mCredential, context, activity).execute();
        }
    }

    private void chooseAccount() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns after only requesting the permission; the flow goes on only if
            // getResultsFromApi is called again once it is granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS},
                    Utils.REQUEST_PERMISSION_GET_ACCOUNTS);
            return;
        }

        // A saved name skips the picker, and the recursive call then passes the account check and
        // goes on to the network check.
        String accountName = MyApplication.preferences.getString(Utils.PREF_ACCOUNT_NAME, null);
        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);
            getResultsFromApi();
        } else {
            activity.startActivityForResult(mCredential.newChooseAccountIntent(),
                    Utils.REQUEST_ACCOUNT_PICKER);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Utils.REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                } else {
                    Toast.makeText(context, "This app requires Google Play Services. Please install it and try again.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case Utils.REQUEST_ACCOUNT_PICKER:
                // data may be null, so it is checked before the extra is read; a missing name
                // leaves the flow stopped.
                String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (resultCode == Activity.RESULT_OK && accountName != null) {
                    // Saved before resuming, so later runs of chooseAccount use the stored name
                    // instead of showing the picker.
                    MyApplication.preferences.edit().putString(Utils.PREF_ACCOUNT_NAME, accountName).apply();
                    mCredential.setSelectedAccountName(accountName);
                    getResultsFromApi();
                }
                break;
            // Only a granted authorization retries; a refusal, or any request code not listed,
            // ends without a message.
            case Utils.REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }
}
