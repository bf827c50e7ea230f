// Stand-in for Google Play services on this host (not the real library): Play services cannot run here.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {}

    /** Returns a stand-in token if the device's AccountManager holds a "com.google" account of that name. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName != null) {
            for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                if (accountName.equals(account.name)) {
                    return "stand-in-token-" + Integer.toHexString(accountName.hashCode());
                }
            }
        }
        throw new GoogleAuthException("No Google account on this device named " + accountName);
    }

    /** Stand-in tokens are not cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
