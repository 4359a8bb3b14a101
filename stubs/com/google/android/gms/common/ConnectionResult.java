// Stand-in for Google Play Services (not on this machine): only the result code the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
