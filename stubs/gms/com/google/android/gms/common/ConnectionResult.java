/*
 * Stand-in for Google Play services, which is a service of the device and not served here: only
 * the members the app calls, handing on to the device's own android.location.LocationManager.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
