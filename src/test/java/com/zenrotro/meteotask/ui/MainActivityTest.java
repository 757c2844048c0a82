/*
 * Drives MainActivity under Robolectric to check its settings screen, its Sync menu and its
 * first-run flow. Preferences are found by key in the settings fragment and then clicked, or their
 * values and listeners are called directly. Dialogs are read through ShadowDialog. Results are
 * checked in the default preferences, toasts, started services and the alarms that Host.alarmFor
 * finds. The setup tests show that pausing schedules the check, update and twilight alarms, starts
 * UpdateService and sets setup to false only after the location questions have been answered,
 * whether granted or denied.
 */
package com.zenrotro.meteotask.ui;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.receivers.AlarmCheckReceiver;
import com.zenrotro.meteotask.receivers.AlarmUpdateReceiver;
import com.zenrotro.meteotask.receivers.TwilightReceiver;
import com.zenrotro.meteotask.services.Host;
import com.zenrotro.meteotask.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's own screen: the settings, their dialogs and checks, the Sync menu, the first setup. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static Preference preference(MainActivity activity, String key) {
        // The tests use this both to click preferences and to call their change listeners.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    @Test
    public void syncMenuStartsAnUpdateOncePerInterval() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.sync));
        // A click must start a service whose NOTIF extra is true, and must toast sync_started.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.sync));
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("com.zenrotro.meteotask.services.extra.NOTIF", false));
        // A second click straight after is refused with too_many_requests, so the menu allows one
        // sync per interval.
        shadowOf(activity).clickMenuItem(R.id.sync);
        assertEquals(app.getString(R.string.too_many_requests), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoUpdatePickerSavesAndReschedules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // performClick takes the preference screen, so the click goes through the same path as a
        // user's tap.
        preference(activity, "auto_update").performClick(
                ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings)).getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // With nothing stored, the picker runs from 1 to 24 and starts at 3.
        assertEquals(1, picker.getMinValue());
        assertEquals(24, picker.getMaxValue());
        assertEquals(3, picker.getValue());
        picker.setValue(6);
        // now is read before the click, so the alarm time can be checked against it with a
        // minute's slack.
        long now = System.currentTimeMillis();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the saved value and the alarm are in
        // place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, prefs.getInt("auto_update", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = Host.alarmFor(AlarmUpdateReceiver.class);
        // Picking 6 must give an alarm at now + 6 × 3,600,000 = now + 21,600,000 ms, give or take
        // 60,000 ms.
        assertEquals(now + 6 * AlarmManager.INTERVAL_HOUR, alarm.triggerAtTime, 60000);
        // The summary must then read "6 " followed by the hours string.
        assertEquals("6 " + app.getString(R.string.hours), preference(activity, "auto_update").getSummary());
    }

    @Test
    public void deprecatedProviderFallsBackAndSaysSo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListPreference provider = (ListPreference) preference(activity, "provider");
        // Setting "1" is turned back: the stored provider reads "0" and the summary shows entry 0
        // of provider_entries.
        provider.setValue("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", prefs.getString("provider", null));
        assertEquals(app.getResources().getStringArray(R.array.provider_entries)[0], provider.getSummary());
    }

    @Test
    public void licenseShowsItsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preference(activity, "license").performClick(
                ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings)).getPreferenceScreen());
        // The dialog shows only after the looper runs, so it is read after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.license_title), shadowOf((AlertDialog) dialog).getTitle());
    }

    @Test
    public void positionMustBeCityCommaCountry() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Preference position = preference(activity, "position");
        // The listener accepts a name with a comma and also an empty value.
        assertTrue(position.getOnPreferenceChangeListener().onPreferenceChange(position, "London,uk"));
        assertTrue(position.getOnPreferenceChangeListener().onPreferenceChange(position, ""));
        // "123" is rejected with position_name_error; a listener that returns false keeps the old
        // value.
        assertFalse(position.getOnPreferenceChangeListener().onPreferenceChange(position, "123"));
        assertEquals(app.getString(R.string.position_name_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstPauseAfterSetupSchedulesTheWork() {
        // Policy accepted, a stored fix, all three location permissions and battery optimisation
        // ignored, so setup has nothing left to ask.
        prefs.edit().putBoolean("location_policy_accepted", true)
                .putFloat("lastlat", 51.5f).putFloat("lastlon", -0.12f).commit();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The pause alone must schedule all three alarms, start UpdateService and set setup to
        // false.
        controller.pause();

        assertNotNull(Host.alarmFor(AlarmCheckReceiver.class));
        assertNotNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertNotNull(Host.alarmFor(TwilightReceiver.class));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("setup", true));
    }

    @Test
    public void firstLaunchWaitsForThePermissionPrompts() {
        // Only battery optimisation is settled here, so the first launch still shows the dialog
        // and asks for location.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request is kept so that its code and permissions can be answered later, as the
        // system would answer them.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // A pause while the prompt is open must schedule nothing, start no service and leave setup
        // unwritten.
        controller.pause();
        assertNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.contains("setup"));

        int granted = PackageManager.PERMISSION_GRANTED;
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {granted, granted});
        prompt = shadowOf(activity).getLastRequestedPermission();
        // Granting fine and coarse location makes the activity ask for background location next,
        // as a separate prompt.
        assertEquals(ACCESS_BACKGROUND_LOCATION, prompt.requestedPermissions[0]);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {granted});
        // With a network fix in place, granting background location stores that fix, so lastlat
        // reads 45.46.
        assertEquals(45.46f, prefs.getFloat("lastlat", 0), 0f);

        // Resuming and pausing now completes setup.
        controller.resume().pause();
        assertNotNull(Host.alarmFor(AlarmCheckReceiver.class));
        assertNotNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertNotNull(Host.alarmFor(TwilightReceiver.class));
        // Exactly one UpdateService start is found among all started services, so the earlier
        // pause started none.
        assertEquals(1, shadowOf(app).getAllStartedServices().stream().filter(
                started -> UpdateService.class.getName().equals(started.getComponent().getClassName())).count());
        assertFalse(prefs.getBoolean("setup", true));
    }

    @Test
    public void firstLaunchGoesOnWhenLocationIsDenied() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest prompt = shadowOf(controller.get()).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED;
        // Both location permissions are denied.
        controller.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {denied, denied});
        controller.pause();
        // Denial does not block setup: the next pause still schedules the update alarm and sets
        // setup to false.
        assertNotNull(Host.alarmFor(AlarmUpdateReceiver.class));
        assertFalse(prefs.getBoolean("setup", true));
    }
}
