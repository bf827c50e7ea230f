// Stand-in for Google Play services on this host (not the real library): Play services cannot run here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
