// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (a host
// service, not to be had here): only the member the help-desk library reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
