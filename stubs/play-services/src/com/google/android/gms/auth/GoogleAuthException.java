// Stand-in for Google Play services on this host (not the real library): Play services cannot run here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
