/*
 * Fires plug-in bundles through Host, as a Locale host with Tasker's extensions would, and checks
 * result codes, returned variables and side effects in preferences, alarms and jobs. Actions
 * answer -1 when done and 2 when failed, the failure carrying %errmsg. They answer 3 when pending,
 * with the real result arriving later on the completion intent. Conditions answer 16 or 17. 18 is
 * the code Host.query starts with, so it comes back whenever the plug-in sets none.
 */
package com.zenrotro.meteotask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.TestWeather;
import com.zenrotro.meteotask.receivers.AlarmUpdateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weather.request.AutoUpdateRequest;
import weather.request.ManualUpdateRequest;
import weather.request.NightStateRequest;
import weather.request.TwilightRequest;
import weather.request.WeatherRefreshedRequest;
import weather.request.WeatherRequest;
import weather.util.SunCalculator;

/** FireReceiver and QueryReceiver, sent what a host sends. */
@RunWith(RobolectricTestRunner.class)
public class PluginReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Only an alarm whose pending intent targets AlarmUpdateReceiver counts. Any other alarm the
     * app sets is ignored.
     */
    private static boolean updateAlarmSet() {
        return Host.alarmFor(AlarmUpdateReceiver.class) != null;
    }

    @Test
    public void getWeatherAnswersPendingThenCompletes() throws Exception {
        TestWeather.emptyDatabase(app);
        TestWeather.store(app);
        // Get weather answers 3 at once. The stored 20 °C arrives only after the started
        // UpdateService runs and sends the completion intent.
        assertEquals(3, Host.fire(WeatherRequest.createWeatherBundle(app, 0)).code);
        Host.runStartedServices();
        Host.Answer result = Host.completion();
        assertEquals(-1, result.code);
        assertEquals("20.0", result.get("%mttemp"));
    }

    @Test
    public void getTwilightReturnsSunTimes() {
        long noon = 1718884800L; // 2024-06-20 12:00 UTC
        // The bundle takes the position and Unix seconds. The expected times come from the same
        // SunCalculator, given milliseconds, and are divided by 1000 back to seconds before
        // comparing.
        assertEquals(3, Host.fire(TwilightRequest.createTwilightBundle(app, 0, "51.5", "-0.12", Long.toString(noon))).code);
        Host.Answer result = Host.completion();
        SunCalculator.SunTimes expected = new SunCalculator().getSunTimes(noon * 1000, 51.5, -0.12);
        assertEquals(-1, result.code);
        assertEquals(Long.toString(expected.sunrise / 1000), result.get("%mtsunrise"));
        assertEquals(Long.toString(expected.sunset / 1000), result.get("%mtsunset"));
        assertEquals("false", result.get("%mtnight"));

        // A latitude that is not a number fails at once with 2.
        assertEquals(2, Host.fire(TwilightRequest.createTwilightBundle(app, 1, "abc", "-0.12", "0")).code);
    }

    @Test
    public void autoUpdateStoresTheSettingAndTheAlarm() {
        // Turning auto update on and then off must keep the update_enabled preference and the
        // AlarmUpdateReceiver alarm in step.
        Host.fire(AutoUpdateRequest.createAutoUpdateBundle(app, true));
        assertTrue(prefs.getBoolean("update_enabled", false));
        assertTrue(updateAlarmSet());
        Host.fire(AutoUpdateRequest.createAutoUpdateBundle(app, false));
        assertFalse(prefs.getBoolean("update_enabled", true));
        assertFalse(updateAlarmSet());
    }

    @Test
    public void manualUpdateIsRateLimited() {
        // The first manual update is accepted with -1 and schedules one job and the update alarm.
        // Cancelling the jobs afterwards lets the second request show that a refusal schedules
        // nothing.
        assertEquals(-1, Host.fire(ManualUpdateRequest.createManualUpdateBundle()).code);
        // not exempt from battery optimizations: the update goes to ScheduledService's job
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(updateAlarmSet());
        jobs.cancelAll();

        Host.Answer second = Host.fire(ManualUpdateRequest.createManualUpdateBundle());
        // A second request straight after the first is refused with the too_many_requests message.
        assertEquals(2, second.code);
        assertEquals(app.getString(R.string.too_many_requests), second.get("%errmsg"));
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    @Test
    public void queryNightFollowsTheSunAtTheStoredPosition() {
        // No position is stored yet, so the night query is unsatisfied.
        assertEquals(17, Host.query(NightStateRequest.createNightStateBundle(app, 0)).code);
        prefs.edit().putString("position", "London,uk").putFloat("poslat", 51.5f).putFloat("poslon", -0.12f).commit();
        // now is the day state for the current time at the stored position. The query for that
        // state is satisfied and the query for 1 - now is not; for example, now = 1 gives a query
        // for 0, which answers 17.
        int now = new SunCalculator().getSunTimes(System.currentTimeMillis(), 51.5f, -0.12f).dayState;
        assertEquals(16, Host.query(NightStateRequest.createNightStateBundle(app, now)).code);
        assertEquals(17, Host.query(NightStateRequest.createNightStateBundle(app, 1 - now)).code);
    }

    @Test
    public void dataRefreshedIsSatisfied() {
        assertEquals(16, Host.query(WeatherRefreshedRequest.createWeatherRefreshedBundle()).code);
    }

    @Test
    public void refusedBundlesChangeNothing() {
        Bundle noVersion = ManualUpdateRequest.createManualUpdateBundle();
        noVersion.remove("com.zenrotro.meteotask.extra.INT_VERSION_CODE");
        // Without the version code the bundle is refused. The code stays at the initial 0, and no
        // service is started.
        assertEquals(0, Host.fire(noVersion).code);
        assertNull(shadowOf(app).getNextStartedService());
        Bundle autoUpdate = AutoUpdateRequest.createAutoUpdateBundle(app, false);
        autoUpdate.remove("com.zenrotro.meteotask.extra.AUTO_UPDATE");
        Host.fire(autoUpdate);
        assertFalse(prefs.contains("update_enabled"));
        // An empty bundle gets 18, Host.query's initial code, because the receiver sets none.
        assertEquals(18, Host.query(new Bundle()).code);
    }
}
