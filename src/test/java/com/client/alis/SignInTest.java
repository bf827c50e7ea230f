/*
 * Covers sign-in from the launcher. A first sign-in goes through the account picker and ends with
 * a new spreadsheet and the client list, while a stored account and sheet skip straight to the
 * list.
 */
package com.client.alis;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    @Test
    public void signInCreatesTheSheetAndOpensTheList() throws Exception {
        addDeviceAccount();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SigninActivity activity = Robolectric.<SigninActivity>buildActivity(SigninActivity.class, launcher).setup().get();

        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The tap must start the account picker for a result under REQUEST_ACCOUNT_PICKER.
        assertEquals(Utils.REQUEST_ACCOUNT_PICKER, picker.requestCode);
        // Takes one more started intent off the queue so it is not mistaken for the list screen
        // checked below.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        // Sheet creation runs in the background, so the looper is run until it starts the next
        // screen.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewClient.class.getName(), list.getComponent().getClassName());
        assertEquals("yes", list.getStringExtra("signInActivity"));
        assertEquals(ACCOUNT, MyApplication.preferences.getString("accountName", null));
        String sheetId = MyApplication.preferences.getString("sheetId", null);
        // The server must hold a sheet titled Alis-Data whose first row is exactly
        // Utils.SHEET_HEADERS.
        assertEquals("Alis-Data", server.title(sheetId));
        assertEquals(Arrays.asList((Object[]) Utils.SHEET_HEADERS), server.rows(sheetId).get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedAccountAndSheetGoStraightToTheList() {
        signIn("sheet-1");
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class).setup();
        Intent list = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ViewClient.class.getName(), list.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
