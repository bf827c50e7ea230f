/*
 * Shows the sync-frequency settings screen with a navigation drawer. On creation the three
 * switches are set from the "daily", "weekly" and "monthly" preferences, and the save button
 * writes their current states back. The drawer header shows the stored account and the last sync
 * time. Its sync button runs SyncGoogleSpread with a credential built from the stored account
 * name. Drawer items return to the client list or sign the user out, and the toolbar's home button
 * opens the drawer.
 */
package com.client.alis;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

public class Settings extends AppCompatActivity{

    ActionBarDrawerToggle actionBarDrawerToggle;
    Toolbar toolbar;
    DrawerLayout androidDrawerLayout;

    /**
     * Credential used by the sync button; it carries an account only if one was stored when this
     * screen was created.
     */
    GoogleAccountCredential mCredential;
    SwitchCompat daily, weekly, monthly;
    Button saveButton;
    TextView lastSynchronized;
    boolean dailyCheck, weeklyCheck, monthlyCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        daily = findViewById(R.id.dailySwitch);
        weekly = findViewById(R.id.weeklySwitch);
        monthly = findViewById(R.id.monthlySwitch);
        saveButton = findViewById(R.id.saveButton);

        // Initialize credentials.
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Utils.SCOPES))
                .setBackOff(new ExponentialBackOff());
        // The account name is read once here, so an account stored later is not seen by this
        // screen's credential until it is recreated.
        String accountName = MyApplication.preferences.getString("accountName", null);
        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);
        }

        initInstancesDrawer();

        // Switches start unchecked and are only turned on here, so a missing key (default false)
        // leaves them off.
        if(MyApplication.preferences.getBoolean("daily", false))
            daily.setChecked(true);
        if(MyApplication.preferences.getBoolean("weekly", false))
            weekly.setChecked(true);
        if(MyApplication.preferences.getBoolean("monthly", false))
            monthly.setChecked(true);

        // The listeners are attached after the initial setChecked calls, so loading the saved
        // values does not trigger them.
        daily.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dailyCheck = isChecked;
                    }
                }
        );
        weekly.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        weeklyCheck = isChecked;
                    }
                }
        );
        monthly.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        monthlyCheck = isChecked;
                    }
                }
        );

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves each switch's state as it is at click time; each key is written by its own
                // asynchronous apply call.
                MyApplication.preferences.edit().putBoolean("daily", daily.isChecked()).apply();
                MyApplication.preferences.edit().putBoolean("weekly", weekly.isChecked()).apply();
                MyApplication.preferences.edit().putBoolean("monthly", monthly.isChecked()).apply();

                Toast.makeText(Settings.this, "Settings Saved ...", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Wires the toolbar, the drawer toggle, navigation item handling and the drawer header;
     * onCreate calls it after the switches are looked up.
     */
    private void initInstancesDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidDrawerLayout = findViewById(R.id.drawer_design_support_layout);// Drawer object Assigned to the view
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, androidDrawerLayout, R.string.app_name, R.string.app_name);

        androidDrawerLayout.addDrawerListener(actionBarDrawerToggle);

        final NavigationView navigationView = findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                Intent intent;
                switch (menuItem.getItemId()) {
                    case R.id.appHome:
                        intent = new Intent(Settings.this, ViewClient.class);
                        startActivity(intent);
                        finish();
                        break;
                    case R.id.logout:
                        // Logging out keeps the current name as "lastAccountName" and then clears
                        // "accountName". With that key gone, SigninActivity no longer skips
                        // straight to the client list.
                        String accountName = MyApplication.preferences.getString("accountName", null);
                        if (accountName != null) {
                            MyApplication.preferences.edit().putString("lastAccountName", accountName).apply();
                        }
                        MyApplication.preferences.edit().putString("accountName", null).apply();

                        // finish() removes this screen, so pressing back on the sign-in screen
                        // does not return here.
                        intent = new Intent(Settings.this, SigninActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
                // Every selection, including items matched by neither case, closes the drawer and
                // reports the item as handled.
                androidDrawerLayout.closeDrawers();
                return true;
            }
        });
        // Initializing drawer and sync contents
        View hView =  navigationView.getHeaderView(0);
        TextView header = hView.findViewById(R.id.header);
        lastSynchronized = hView.findViewById(R.id.lastSync);
        ImageButton syncButton = hView.findViewById(R.id.syncButton);

        // The header text is filled only once here; when no account is stored, the greeting keeps
        // its layout default.
        String accountName = MyApplication.preferences.getString("accountName", null);
        if(accountName != null) {
            header.setText("Hi ("+accountName+"),");
        }
        String lastSyncDate = MyApplication.preferences.getString("lastSynchronized", null);
        if(lastSyncDate != null) {
            lastSynchronized.setText("Last Synchronized\n" + lastSyncDate);
        }

        // Passing this activity makes the task show its progress dialog and route auth or Play
        // services errors through this screen. Because this is not SigninActivity, a successful
        // sync leaves the user on this screen.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidDrawerLayout.closeDrawers();
                if (Utils.isDeviceOnline(Settings.this)) {
                    new SyncGoogleSpread(mCredential, Settings.this, Settings.this).execute();
                } else {
                    Toast.makeText(Settings.this, "Network not Available ...", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle's indicator with the drawer's restored open or closed state, which is
        // known only after onCreate finishes.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can adjust to the new configuration.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The home button opens the drawer instead of navigating up. It also refreshes the
            // last-sync line, because a sync started from the header may have changed that value
            // since creation.
            case android.R.id.home:
                androidDrawerLayout.openDrawer(GravityCompat.START);
                String lastSyncDate = MyApplication.preferences.getString("lastSynchronized", null);
                if(lastSyncDate != null) {
                    lastSynchronized.setText("Last Synchronized\n" + lastSyncDate);
                }
                return true;
            // Opens the add-client screen on top of this one without finishing it.
            case R.id.action_add:
                Intent AddClientActivity = new Intent(Settings.this, AddClient.class);
                startActivity(AddClientActivity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
