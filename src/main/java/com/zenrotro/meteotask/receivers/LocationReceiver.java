/*
 * Saves the newest location from a Play services location broadcast as float lastlon and lastlat
 * values in the default preferences. QueryReceiver reads these when no fixed position is set. An
 * intent with no result, or a result with no last location, leaves the stored values unchanged.
 */
package com.zenrotro.meteotask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the Intent stored LocationResult
        if (LocationResult.hasResult(intent)) {

            // Get result from the Intent
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null)
                return;

            Location loc = result.getLastLocation();
            if (loc == null)
                return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The double coordinates are narrowed to float, because the readers use getFloat with
            // a Float.MAX_VALUE default for "missing".
            editor.putFloat("lastlon", (float) loc.getLongitude());
            editor.putFloat("lastlat", (float) loc.getLatitude());
            editor.apply();
        }
    }
}
