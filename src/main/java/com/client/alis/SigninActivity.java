/*
 * Hands all sign-in work to a UserAuthentication built with this activity: the button calls
 * getResultsFromApi, and every activity result is passed on unchanged. When the screen skips ahead
 * to ViewClient, it marks the intent with the "signInActivity" extra, the same one
 * SyncGoogleSpread sets after a sync started from here.
 */
package com.client.alis;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.sheets.v4.SheetsScopes;

/**
 * Sign-in screen. Goes straight to the client list when an account and
 * a spreadsheet are already stored.
 */

public class SigninActivity extends AppCompatActivity {

    GoogleAccountCredential mCredential;
    ProgressDialog mProgress;
    private static final String[] SCOPES = { SheetsScopes.SPREADSHEETS };

    UserAuthentication userAuthentication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAuthentication = new UserAuthentication(SigninActivity.this, SigninActivity.this);

        String accountName = MyApplication.preferences.getString("accountName", null);
        String sheetId = MyApplication.preferences.getString("sheetId", null);

        // Both keys must be present; an account without a spreadsheet id stays on this screen.
        // finish() does not end onCreate, so the layout and the button below are still set up
        // before the activity closes.
        if(accountName != null && sheetId != null) {
            Intent viewClientsActivity = new Intent(SigninActivity.this, ViewClient.class);
            viewClientsActivity.putExtra("signInActivity", "yes");
            startActivity(viewClientsActivity);
            finish();
        }

        setContentView(R.layout.activity_signin);

        Button signInButton = findViewById(R.id.sign_in_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userAuthentication.getResultsFromApi();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of intents started with this activity arrive here, including the authorization
        // request that SyncGoogleSpread issues on a recoverable auth error.
        userAuthentication.onActivityResult(requestCode, resultCode, data);
    }
}
