/*
 * Stand-in for Google Play services, which is a service of the device and not served here: only
 * the members the app calls, handing on to the device's own android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** LocationManager broadcasts each fix to the PendingIntent, where LocationResult reads it. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callback) {
        try {
            manager.requestLocationUpdates(request.getProvider(), request.getInterval(), 0f, callback);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(PendingIntent callback) {
        manager.removeUpdates(callback);
        return Tasks.forResult(null);
    }

    /** The newest of the providers' last known fixes, or null. */
    public Task<Location> getLastLocation() {
        try {
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
            }
            return Tasks.forResult(last);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
