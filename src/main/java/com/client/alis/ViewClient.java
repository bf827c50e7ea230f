/*
 * Main screen that lists saved clients from the local database, with a navigation drawer, a search
 * filter and an add action. onCreate first requires a stored account name; without one it sends
 * the user to sign-in and stops. With one, it attaches the account to the credential, may run a
 * sheet sync, builds the drawer and the list, and starts DataSyncService. showClientsList rebuilds
 * the list from the database and onResume calls it again, so returning from AddClient shows any
 * edits. The search and collapse handlers filter the in-memory clientsData copy, swapping in a
 * fresh ContactAdapter each time.
 */
package com.client.alis;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.ArrayList;
import java.util.Arrays;

import static com.client.alis.Utils.PREF_ACCOUNT_NAME;
import static com.client.alis.Utils.PREF_LAST_ACCOUNT_NAME;
import static com.client.alis.Utils.PREF_LAST_SYNCHRONIZED;
import static com.client.alis.Utils.SCOPES;
import static com.client.alis.Utils.isDeviceOnline;

public class ViewClient extends AppCompatActivity {

    /*member variables*/
    DrawerLayout androidDrawerLayout;
    Toolbar toolbar;
    ActionBarDrawerToggle actionBarDrawerToggle;
    TextView addText;
    ListView listView;
    TextView lastSynchronized;
    /**
     * Built once in onCreate and reused by both the startup sync and the drawer's sync button, so
     * it must carry the selected account before either one runs.
     */
    GoogleAccountCredential mCredential;
    DBHelper alisDB ;
    /**
     * Client rows from the last database read; the search handlers filter this copy instead of
     * querying the database again.
     */
    ArrayList<DataModel> clientsData;
    /**
     * Replaced with a new instance on every list reload and every filter change.
     */
    ContactAdapter contactAdapter;
    SearchView searchView;
    SearchManager searchManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /*creating instance of database*/
        alisDB = DBHelper.getInstance(ViewClient.this);

        setContentView(R.layout.activity_view_client);

        /*creating new credential instance to ask permission from google*/
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        // Null when nobody is signed in, including after the drawer's logout action stores null
        // under this key.
        String accountName = MyApplication.preferences.getString(PREF_ACCOUNT_NAME, null);

        // Reports a screen view for this screen to the app's analytics tracker on every creation.
        Tracker t = MyApplication.getDefaultTracker();
        t.setScreenName("View Client");
        t.send(new HitBuilders.ScreenViewBuilder().build());


        if (accountName != null) {

            mCredential.setSelectedAccountName(accountName);

            // The startup sync runs only when the device is online and the activity was launched
            // with the signInActivity extra.
            if(isDeviceOnline(ViewClient.this) && getIntent().hasExtra("signInActivity")) {

                /*call asynchronous task to update changed data on google spread*/
                new SyncGoogleSpread(mCredential, ViewClient.this, ViewClient.this).execute();

            }

        }
        else {

            // Returns right after finish(), so no list is loaded and DataSyncService is not started.
            Toast.makeText(ViewClient.this, "Please login first ...", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ViewClient.this, SigninActivity.class);
            startActivity(intent);
            ViewClient.this.finish();
            return;

        }

        /*initializing drawer instances for its proper use*/
        initInstancesDrawer();

        /*show clients list in listview*/
        showClientsList();

        /*for data synchronization between android and spreadsheet*/
        Intent intent = new Intent(this, DataSyncService.class);
        // Started on every creation that passes the sign-in check.
        this.startService(intent);

    }


    private void showClientsList() {

        /*views instantiation*/
        addText = findViewById(R.id.addText);
        listView = findViewById(R.id.contactList);

        // A new adapter on each call, so rows are never appended to a previous list.
        contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.client_contact);

        /*getting all client data from database*/
        clientsData = alisDB.GetAllCLIENTsData();

        // With no clients the list is hidden and addText is shown instead; the click listener is
        // then not attached, which does not matter because there are no rows to tap.
        if(clientsData.size()>0) {

            addText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            for (DataModel client : clientsData) {

                contactAdapter.add(new ContactModel(client.getId(), client.getName(), client.getCreatedAt(), client.getLastUpdated()));

            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition,
                                        long itemId) {

                    TextView id = itemView.findViewById(R.id.clientID);
                    // The id comes from the row's clientID text, so that view must hold a plain
                    // integer; parseInt throws on anything else.
                    int clientId = Integer.parseInt(id.getText().toString().trim());
                    Intent intent = new Intent(ViewClient.this, AddClient.class);
                    // Passing the id opens AddClient for this existing client; the toolbar add
                    // action starts it without this extra.
                    intent.putExtra("id", clientId);
                    startActivity(intent);

                }

            });

            listView.setAdapter(contactAdapter);
            listView.deferNotifyDataSetChanged();

        }
        else{

            listView.setVisibility(View.GONE);
            addText.setVisibility(View.VISIBLE);

        }

    }


    private void initInstancesDrawer() {

        toolbar = findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which then returns the toolbar-backed bar set
        // here.
        setSupportActionBar(toolbar);

        androidDrawerLayout = findViewById(R.id.drawer_design_support_layout);
        // Both accessibility description strings reuse app_name.
        actionBarDrawerToggle = new ActionBarDrawerToggle(ViewClient.this, androidDrawerLayout,
                R.string.app_name,
                R.string.app_name);

        androidDrawerLayout.addDrawerListener(actionBarDrawerToggle);
        NavigationView navigationView = findViewById(R.id.navigation_drawer);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                switch (menuItem.getItemId()) {

                    case R.id.settings:

                        Intent intent = new Intent(ViewClient.this, Settings.class);
                        startActivity(intent);
                        // Settings replaces this screen, so going back from it does not return
                        // here.
                        ViewClient.this.finish();
                        break;

                    case R.id.logout:

                        String accountName = MyApplication.preferences.getString(PREF_ACCOUNT_NAME, null);

                        // Keeps the outgoing account under the last-account key before the current
                        // one is cleared.
                        if(accountName!=null)
                            MyApplication.preferences.edit().putString(PREF_LAST_ACCOUNT_NAME, accountName).apply();

                        // Putting null removes the key, so the next onCreate finds no account and
                        // redirects to sign-in.
                        MyApplication.preferences.edit().putString(PREF_ACCOUNT_NAME, null).apply();
                        Intent signIn = new Intent(ViewClient.this, SigninActivity.class);
                        startActivity(signIn);
                        ViewClient.this.finish();
                        break;

                }

                // Reached for every item, including ones with no matching case, so the drawer
                // always closes.
                androidDrawerLayout.closeDrawers();
                return true;

            }

        });

        View headerLayout = navigationView.getHeaderView(0);
        TextView header = headerLayout.findViewById(R.id.header);
        // These views live in the navigation header, not in the activity layout, so they are
        // looked up through the header view.
        lastSynchronized = headerLayout.findViewById(R.id.lastSync);
        ImageButton syncButton = headerLayout.findViewById(R.id.syncButton);

        String accountName = MyApplication.preferences.getString(PREF_ACCOUNT_NAME, null);

        if(accountName!=null){

            header.setText("Hi (" +accountName+ "),");

        }

        String lastSyncDate = MyApplication.preferences.getString(PREF_LAST_SYNCHRONIZED, null);

        // When no value is stored, the layout's own text for the last-sync view stays in place.
        if(lastSyncDate!=null){

            lastSynchronized.setText("Last Synchronized\n" + lastSyncDate);

        }

        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The drawer closes before the online check, so it closes whether or not a sync
                // starts; when offline, only a toast appears.
                androidDrawerLayout.closeDrawers();
                if (isDeviceOnline(ViewClient.this)){

                    /*for calling asynchronous task to update changed data on google spread*/
                    new SyncGoogleSpread(mCredential, ViewClient.this, ViewClient.this).execute();
                    return;

                }

                Toast.makeText(ViewClient.this, "Network not Available ...", Toast.LENGTH_LONG).show();

            }

        });

        if(getSupportActionBar() != null){

            getSupportActionBar().setHomeButtonEnabled(true);

        }

        // Home-as-up shows the toggle's icon, and taps on it arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Makes the toggle icon match the drawer's open or closed state after the activity is
        // restored.
        actionBarDrawerToggle.syncState();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its icon after rotation or other configuration
        // changes.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Links the search view to this activity's searchable configuration through the
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.getQuery();

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        return true;


                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        // Collapsing the search restores the full clientsData list.
                        if(clientsData.size()>0) {

                            contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.client_contact);

                            for (DataModel c : clientsData) {

                                contactAdapter.add(new ContactModel(c.getId(), c.getName(), c.getCreatedAt(), c.getLastUpdated()));

                            }

                            listView.setAdapter(contactAdapter);

                        }
                        return true;

                    }
                });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                Toast.makeText(ViewClient.this, "Text Complete", Toast.LENGTH_LONG).show();
                // Returning false lets the SearchView's default submit handling run after the
                // toast.
                return false;

            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if(newText != null && !newText.equals("")){

                    if(clientsData.size()>0) {

                        contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.client_contact);

                        for (DataModel c : clientsData) {

                            // Case-insensitive substring match on names, so typing "an" keeps
                            // "Anna" and "Dan"; the length check only skips names shorter than the
                            // query, which could not contain it anyway.
                            if(newText.length() <= c.getName().length() && c.getName().toLowerCase().contains(newText.toLowerCase())){

                                contactAdapter.add(new ContactModel(c.getId(), c.getName(), c.getCreatedAt(), c.getLastUpdated()));

                            }

                        }

                        listView.setAdapter(contactAdapter);

                    }

                }
                else{

                    // An empty query shows every client again.
                    if(clientsData.size()>0) {

                        contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.client_contact);

                        for (DataModel c : clientsData) {

                            contactAdapter.add(new ContactModel(c.getId(), c.getName(), c.getCreatedAt(), c.getLastUpdated()));

                        }

                        listView.setAdapter(contactAdapter);

                    }

                }

                return false;

            }

        });

        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                androidDrawerLayout.openDrawer(Gravity.START);
                // Opening the drawer from the home button also refreshes the last-sync text, which
                // may have changed since onCreate built the drawer.
                String lastSyncDate = MyApplication.preferences.getString(PREF_LAST_SYNCHRONIZED, null);

                if(lastSyncDate!=null){

                    lastSynchronized.setText("Last Synchronized\n" + lastSyncDate);

                }
                return true;

            case R.id.action_add:

                /*starting addClient activity*/
                Intent intent = new Intent(this, AddClient.class);
                // Without an id extra, AddClient starts for a new client.
                startActivity(intent);

                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }


    @Override
    public void onPause() {

        super.onPause();

    }


    @Override
    public void onResume() {

        super.onResume();
        // Reloads from the database each time the screen comes back, picking up clients added or
        // edited in AddClient; on first launch this repeats the load onCreate just did.
        showClientsList();

    }


    @Override
    public void onDestroy() {

        super.onDestroy();

    }

}
