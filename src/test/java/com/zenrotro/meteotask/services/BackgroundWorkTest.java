package com.zenrotro.meteotask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.TestWeather;
import com.zenrotro.meteotask.core.MeteoDatabaseHelper;
import com.zenrotro.meteotask.receivers.AlarmCheckReceiver;
import com.zenrotro.meteotask.receivers.AlarmUpdateReceiver;
import com.zenrotro.meteotask.receivers.BootReceiver;
import com.zenrotro.meteotask.receivers.TwilightReceiver;
import com.zenrotro.meteotask.ui.QueryNightActivity;
import com.zenrotro.meteotask.ui.QueryWeatherActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import owm.WeatherServiceRule;
import weather.request.QueryWeatherRequest;
import weather.util.SunCalculator;

/** The alarms, the boot restore, the job and the automatic update. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    @Rule
    public final WeatherServiceRule service = new WeatherServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        TestWeather.emptyDatabase(app);
        service.put("weather", "51.51,-0.13", TestWeather.current("London"));
        service.put("forecast", "51.51,-0.13", TestWeather.hourly("London"));
        service.put("forecast/daily", "51.51,-0.13", TestWeather.daily("London"));
        prefs.edit().putFloat("lastlat", 51.51f).putFloat("lastlon", -0.13f).commit();
    }

    private void broadcast(Class<?> receiver, String action) {
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent sent(String action) {
        Intent found = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (action.equals(sent.getAction())) found = sent;
        return found;
    }

    private int pendingJobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size();
    }

    private void exemptFromBatteryOptimizations() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void bootRestoresTheAlarmsAndStartsLocationSetup() {
        broadcast(BootReceiver.class, Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertNotNull(Host.alarmFor(AlarmCheckReceiver.class));
        assertNotNull(Host.alarmFor(TwilightReceiver.class));
        Intent setup = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("com.zenrotro.meteotask.extra.START", false));

        prefs.edit().putString("position", "London,uk").commit();
        broadcast(BootReceiver.class, Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootLeavesAutoUpdateOffWhenTurnedOff() {
        prefs.edit().putBoolean("update_enabled", false).commit();
        broadcast(BootReceiver.class, Intent.ACTION_BOOT_COMPLETED);
        assertNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertNotNull(Host.alarmFor(AlarmCheckReceiver.class));
    }

    @Test
    public void updateAlarmRearmsAndUpdatesAsDeviceStateSays() {
        broadcast(AlarmUpdateReceiver.class, null);
        assertNotNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertEquals(1, pendingJobs());
        assertNull(shadowOf(app).getNextStartedService());

        exemptFromBatteryOptimizations();
        prefs.edit().putBoolean("repeat_alarm", false).commit();
        broadcast(AlarmUpdateReceiver.class, null);
        assertTrue(Host.alarmFor(AlarmUpdateReceiver.class).allowWhileIdle);
        assertEquals("com.zenrotro.meteotask.services.action.UPDATE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void twilightAlarmIsSetAtTheComingSunriseOrSunset() {
        prefs.edit().putString("position", "London,uk").putFloat("poslat", 51.5f).putFloat("poslon", -0.12f).commit();
        long now = System.currentTimeMillis();
        broadcast(TwilightReceiver.class, null);

        long coming = Long.MAX_VALUE;
        SunCalculator sun = new SunCalculator();
        for (SunCalculator.SunTimes day : new SunCalculator.SunTimes[] {sun.getSunTimes(now, 51.5f, -0.12f),
                sun.getSunTimes(now + 24 * 3600 * 1000L, 51.5f, -0.12f)})
            for (long t : new long[] {day.sunrise, day.sunset})
                if (t > now && t < coming) coming = t;
        assertEquals(coming, Host.alarmFor(TwilightReceiver.class).triggerAtTime);
        assertEquals(QueryNightActivity.class.getName(),
                sent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
    }

    @Test
    public void scheduledJobRunsTheSyncAndFinishes() throws InterruptedException {
        ContentResolver.setMasterSyncAutomatically(true);
        ServiceController<ScheduledService> controller = Robolectric.buildService(ScheduledService.class).create();
        PersistableBundle extras = new PersistableBundle();
        JobParameters params = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);
        assertTrue(controller.get().onStartJob(params));
        for (int i = 0; i < 500 && !shadowOf(controller.get()).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(controller.get()).getIsJobFinished());
        assertFalse(shadowOf(controller.get()).getIsRescheduleNeeded());
        assertTrue(prefs.getLong("lastupdatetime", -1) > 0);
    }

    @Test
    public void automaticUpdateFollowsTheBackgroundSyncSetting() {
        Intent update = UpdateService.createUpdateIntent(app, false, false);
        ContentResolver.setMasterSyncAutomatically(false);
        Robolectric.buildService(UpdateService.class, update).create().get().onHandleIntent(update);
        assertEquals(-1, prefs.getLong("lastupdatetime", -1));

        ContentResolver.setMasterSyncAutomatically(true);
        Robolectric.buildService(UpdateService.class, update).create().get().onHandleIntent(update);
        assertTrue(prefs.getLong("lastupdatetime", -1) > 0);
    }

    @Test
    public void checkAlarmAsksForTheWeatherQueryAndABusyDatabaseRetries() {
        broadcast(AlarmCheckReceiver.class, null);
        assertNotNull(Host.alarmFor(AlarmCheckReceiver.class));
        assertEquals(QueryWeatherActivity.class.getName(),
                sent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));

        ((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(Host.alarmFor(AlarmCheckReceiver.class).operation);
        MeteoDatabaseHelper helper = TestWeather.database(app);
        helper.getReadableDatabase();
        try {
            ArrayList<String> rain = new ArrayList<>(Collections.singletonList("3"));
            assertEquals(17, Host.query(QueryWeatherRequest.createQueryWeatherBundle(app, 99999, rain)).code);
        } finally {
            helper.close();
        }
        ShadowAlarmManager.ScheduledAlarm retry = Host.alarmFor(AlarmCheckReceiver.class);
        assertNotNull(retry);

        broadcast(AlarmCheckReceiver.class, null);
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(alarm -> shadowOf(alarm.operation).getRequestCode() == 0
                && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmCheckReceiver.class.getName())));
        Intent retried = shadowOf(retry.operation).getSavedIntent();
        assertNotNull(PendingIntent.getBroadcast(app, 1, retried, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        app.sendBroadcast(retried);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PendingIntent.getBroadcast(app, 1, retried, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }
}
