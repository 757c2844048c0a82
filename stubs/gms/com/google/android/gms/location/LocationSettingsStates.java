/*
 * Stand-in for Google Play services, which is a service of the device and not served here: only
 * the members the app calls, handing on to the device's own android.location.LocationManager.
 */
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean location;
    private final boolean networkLocation;

    LocationSettingsStates(boolean location, boolean networkLocation) {
        this.location = location;
        this.networkLocation = networkLocation;
    }

    public boolean isLocationPresent() {
        return location;
    }

    public boolean isNetworkLocationPresent() {
        return networkLocation;
    }
}
