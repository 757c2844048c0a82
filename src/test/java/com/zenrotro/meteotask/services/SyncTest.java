/*
 * Runs the weather sync under Robolectric the way the app starts it. Each test puts replies into
 * the rule, writes the position preferences the sync reads, and drives UpdateService with an
 * update intent. It then checks the stored rows, the lastupdatetime preference, the notification
 * text and the broadcasts. The database is emptied before each test, so stored rows come only from
 * that test's own sync or from TestWeather.store. The cancel test skips the service and calls
 * SyncFactory's sync directly, with a cancel check that always answers true.
 */
package com.zenrotro.meteotask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.TestWeather;
import com.zenrotro.meteotask.core.MeteoDatabaseHelper;
import com.zenrotro.meteotask.core.MeteoReading;
import com.zenrotro.meteotask.ui.QueryDataRefreshed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowGeocoder;

import app.weather.SyncFactory;
import owm.WeatherServiceRule;
import weather.request.ForecastPeriod;

/** The sync as the app runs it: UpdateService's UPDATE, which runs SyncFactory's WeatherSync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * JUnit wraps every test in this public rule; each test puts its replies under the same key it
     * writes into the preferences, such as "London,uk" or "51.51,-0.13", or the lookup finds
     * nothing.
     */
    @Rule
    public final WeatherServiceRule service = new WeatherServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences the app itself reads, so values written here are what the
     * sync sees.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Clears rows an earlier test may have left, so assertStored passes only on data written
        // during this test.
        TestWeather.emptyDatabase(app);
        // Robolectric's Geocoder answers a name lookup only after a 15 s timeout; the sync then
        // goes on by name, as on a device without one.
        ShadowGeocoder.setIsPresent(false);
    }

    /**
     * The notify flag goes into the intent; the tests expect a notification only when it is true.
     */
    private void sync(boolean notify) {
        Intent update = UpdateService.createUpdateIntent(app, false, notify);
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, update).create();
        // Calling onHandleIntent directly on the created service runs the sync on the test thread,
        // so it has finished when sync returns.
        controller.get().onHandleIntent(update);
    }

    private String syncNotification() {
        // Returns the text of the notification with id 3, or null when none was posted, as in the
        // sync(false) test.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(3);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Checks the values carried by TestWeather's London replies. It looks up the hourly and daily
     * rows with UpdateService's own time keys, so the lookups match what the sync wrote.
     */
    private void assertStored() {
        MeteoDatabaseHelper helper = TestWeather.database(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            MeteoReading current = helper.readCurrent(db);
            assertEquals(293.15f, current.getTemperature(), 0.001f);
            assertEquals(81f, current.getHumidity(), 0f);
            assertNotNull(helper.readHourly(db, UpdateService.getForecastTime(ForecastPeriod.THREE_HOURS)));
            assertNotNull(helper.readDaily(db, UpdateService.getForecastTime(ForecastPeriod.TODAY)));
        } finally {
            // The helper is closed in finally, so a failed assertion does not leave the database
            // open.
            helper.close();
        }
    }

    @Test
    public void syncsByPositionName() throws Exception {
        // All three endpoints are seeded because assertStored needs current, hourly and daily
        // rows.
        service.put("weather", "London,uk", TestWeather.current("London"));
        service.put("forecast", "London,uk", TestWeather.hourly("London"));
        service.put("forecast/daily", "London,uk", TestWeather.daily("London"));
        prefs.edit().putString("position", "London,uk").commit();

        sync(true);

        assertStored();
        // Any positive time passes; the default of -1 would mean that no update was recorded.
        assertTrue(prefs.getLong("lastupdatetime", -1) > 0);
        assertEquals(app.getString(R.string.sync_ok), syncNotification());
        // Keeps the last broadcast with the host's REQUEST_QUERY action, which asks the host to
        // query a condition again.
        Intent refreshed = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(sent.getAction())) refreshed = sent;
        // The request must name QueryDataRefreshed and carry pass-through data.
        assertEquals(QueryDataRefreshed.class.getName(), refreshed.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        assertNotNull(refreshed.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA"));
    }

    @Test
    public void syncsByTheLastLocationFix() throws Exception {
        // These replies are keyed by "lat,lon" and not by a name, to match the fix stored below.
        service.put("weather", "51.51,-0.13", TestWeather.current("London"));
        service.put("forecast", "51.51,-0.13", TestWeather.hourly("London"));
        service.put("forecast/daily", "51.51,-0.13", TestWeather.daily("London"));
        // No position name is set, so the sync is expected to go by the stored fix.
        prefs.edit().putFloat("lastlat", 51.51f).putFloat("lastlon", -0.13f).commit();
        ContentResolver.setMasterSyncAutomatically(true);

        sync(false);

        assertStored();
        // With notify false, no notification is expected at all, not even the success text.
        assertNull(syncNotification());
    }

    @Test
    public void unknownCityFailsAndKeepsTheStoredData() throws Exception {
        // Data is stored first to show that a failed sync leaves it as it was; no reply is put for
        // "Atlantis", so the lookup fails.
        TestWeather.store(app);
        prefs.edit().putString("position", "Atlantis").commit();

        sync(true);

        assertStored();
        // lastupdatetime stays at its default of -1, so a failed sync records no update time.
        assertEquals(-1, prefs.getLong("lastupdatetime", -1));
        assertEquals(app.getString(R.string.sync_nok), syncNotification());
    }

    @Test
    public void cancelledSyncRecordsNoUpdate() {
        prefs.edit().putString("position", "London,uk").commit();
        // runSync is expected to return true even though it is cancelled, yet no update time is
        // stored and the notification reports failure.
        assertTrue(SyncFactory.createSyncWithCancel(app, false, true, () -> true).runSync());
        assertEquals(-1, prefs.getLong("lastupdatetime", -1));
        assertEquals(app.getString(R.string.sync_nok), syncNotification());
    }
}
