/*
 * Drives location setup, fix delivery and the main screen's location check against Robolectric's
 * location manager and the default shared preferences. LocationService work is enqueued and then
 * run by hand through setUpLocation. Fixes travel through the shadow's pending-intent
 * subscriptions to LocationReceiver, which writes lastlat and lastlon. MainActivity is built in
 * full so that it reads the last known fix and the provider's state. Each test grants or withholds
 * the location permissions itself, and that choice decides whether a subscription is made.
 */
package com.zenrotro.meteotask.services;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.receivers.LocationReceiver;
import com.zenrotro.meteotask.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Location through the Play services stand-in: LocationService, LocationReceiver, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * The provider is switched on before every test, so the permissions and the setup calls decide
     * each outcome. The last test turns it off to reach the nolocation case.
     */
    @Before
    public void networkLocationOn() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * The fix carries the current time and the network provider, the same provider whose
     * subscriptions the tests count.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * enqueueSetup only starts a service intent. The test takes that intent from the shadow
     * application and calls onHandleWork itself, because nothing else runs the work in a
     * Robolectric test.
     */
    private void setUpLocation(boolean enable) {
        LocationService.enqueueSetup(app, enable);
        Intent work = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocationService.class, work).create().get().onHandleWork(work);
    }

    @Test
    public void updatesReachTheReceiverUntilRemoved() {
        // All three permissions are granted here. withoutPermissionItAsksByNotification shows that
        // with none granted, no subscription is made.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        setUpLocation(true);
        assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(LocationService.isRunning(app));

        // Idling the main looper lets the broadcast from the subscription reach LocationReceiver
        // before the preferences are read. The values are stored as floats, so 48.85 is compared
        // as 48.85f with zero tolerance.
        locations.simulateLocation(fix(48.85, 2.35));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.85f, prefs.getFloat("lastlat", 0), 0f);
        assertEquals(2.35f, prefs.getFloat("lastlon", 0), 0f);

        setUpLocation(false);
        // This is checked across all providers, so turning location off must remove every
        // subscription, not only the network one.
        assertTrue(locations.getLocationUpdatePendingIntents().isEmpty());
        assertFalse(LocationService.isRunning(app));
    }

    @Test
    public void receiverKeepsTheFixWithoutANewOne() {
        // A broadcast that carries no location must leave the stored pair 1 and 2 unchanged.
        prefs.edit().putFloat("lastlat", 1f).putFloat("lastlon", 2f).commit();
        app.sendBroadcast(new Intent(app, LocationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, prefs.getFloat("lastlat", 0), 0f);
        assertEquals(2f, prefs.getFloat("lastlon", 0), 0f);
    }

    @Test
    public void withoutPermissionItAsksByNotification() {
        setUpLocation(true);
        assertTrue(locations.getLocationUpdatePendingIntents().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        android.app.Notification asking = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.tap_here), asking.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(asking.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainActivityStoresTheLastFixAndTheProvidersState() {
        // The flag, the permissions and the last known fix are all in place before setup() runs
        // the activity through its lifecycle.
        prefs.edit().putBoolean("location_policy_accepted", true).commit();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(40.4, -3.7));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(40.4f, prefs.getFloat("lastlat", 0), 0f);
        assertFalse(prefs.getBoolean("nolocation", true));

        // With the provider off, a second activity sets nolocation to true but keeps the longitude
        // stored from the earlier fix.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(prefs.getBoolean("nolocation", false));
        assertNotNull(prefs.getAll().get("lastlon"));
    }
}
