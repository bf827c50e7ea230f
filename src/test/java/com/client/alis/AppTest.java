package com.client.alis;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.client.alis.stubs.GoogleApisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh database, the replacement Google server stored under
 * "apiRootUrl", and a way to sign the test device in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ACCOUNT = "ann@example.com";

    GoogleApisServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        server = new GoogleApisServer();
        server.start();
        MyApplication.preferences.edit().putString("apiRootUrl", server.rootUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts a Google account on the device and grants GET_ACCOUNTS. */
    void addDeviceAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Signs the device in as ACCOUNT with the given spreadsheet id stored. */
    void signIn(String sheetId) {
        addDeviceAccount();
        MyApplication.preferences.edit().putString("accountName", ACCOUNT).putString("sheetId", sheetId).commit();
    }

    /** Stores a client for the signed-in account; the optional fields come after the notes. */
    void addClient(String name, String... optional) {
        String[] f = new String[10];
        for (int i = 0; i < 10; i++) {
            f[i] = i < optional.length ? optional[i] : "";
        }
        DBHelper.getInstance(app).updateClientsTable(-1, name, "555-0100", name.toLowerCase() + "@example.com",
                "notes", f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]);
    }

    /** Opens the edit screen for the first stored client. */
    AddClient edit() {
        return Robolectric.buildActivity(AddClient.class, new Intent(app, AddClient.class).putExtra("id", 1)).setup().get();
    }

    /** Runs the main looper until the background work has led to the expected result. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
