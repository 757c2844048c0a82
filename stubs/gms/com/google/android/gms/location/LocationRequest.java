/*
 * Stand-in for Google Play services, which is a service of the device and not served here: only
 * the members the app calls, handing on to the device's own android.location.LocationManager.
 */
package com.google.android.gms.location;

/**
 * LocationManager takes the interval and the provider that the priority picks; the fastest
 * interval, the batching wait and the count of updates have nothing to go to.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setInterval(long millis) {
        this.interval = millis;
    }

    public void setFastestInterval(long millis) {
    }

    public void setMaxWaitTime(long millis) {
    }

    public void setNumUpdates(int numUpdates) {
    }

    long getInterval() {
        return interval;
    }

    /** GPS for high accuracy, the network's fixes otherwise. */
    String getProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
    }
}
