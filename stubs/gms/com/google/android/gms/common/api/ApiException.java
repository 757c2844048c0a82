/*
 * Stand-in for Google Play services, which is a service of the device and not served here: only
 * the members the app calls, handing on to the device's own android.location.LocationManager.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
