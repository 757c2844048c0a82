/*
 * Opens each plug-in edit screen with the intent a Locale or Tasker host sends, sets its widgets,
 * leaves it, and checks the result intent. The returned bundle must pass RequestDispatcher's
 * validate as an action or a condition, and the blurb must match. Host extras such as the
 * requested timeout and the relevant variables are checked too. Most tests reopen the screen with
 * the returned bundle to show that the stored choices come back. When input is bad, the screen
 * stays open and shows a toast instead of returning a result.
 */
package com.zenrotro.meteotask.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.meteotask.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import weather.request.RequestDispatcher;

/** Each plug-in edit screen, opened as the host opens it, returns what the host stores. */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {
    /**
     * Host protocol action and extra names; they must match the host's strings exactly.
     */
    private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String EDIT_CONDITION = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /**
     * Passing a stored bundle mimics editing an earlier save. setup() runs the activity up to
     * resumed, so its views exist and have been filled from that bundle.
     */
    private static <T extends Activity> T open(Class<T> screen, String action, Bundle stored) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), screen);
        if (stored != null) intent.putExtra(BUNDLE, stored);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Leaves the screen; the result it gives the host, or null if it stays open. */
    private static Intent leave(Activity screen) {
        // finish is called only if the screen has not already finished itself. The second check
        // tells whether the screen refused to close, which is how the tests detect rejected input.
        if (!screen.isFinishing()) screen.finish();
        if (!screen.isFinishing()) return null;
        // A screen that finished must have set RESULT_OK; any other result code fails the test.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /**
     * action true validates the bundle as a setting and false as a condition. The bundle is
     * returned so that a test can reopen the screen with it.
     */
    private static Bundle accepted(Intent result, boolean action, String blurb) {
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertTrue(new RequestDispatcher(action).validate(bundle));
        assertEquals(blurb, result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        return bundle;
    }

    @Test
    public void getWeather() {
        GetWeatherActivity screen = open(GetWeatherActivity.class, EDIT_SETTING, null);
        ((Spinner) screen.findViewById(R.id.infoType)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.timeSpinner)).setSelection(5);
        Intent result = leave(screen);
        // "Forecast in 2 days" is the blurb the screen is expected to build for infoType item 1
        // and timeSpinner item 5.
        Bundle stored = accepted(result, true, "Forecast in 2 days");
        // For this choice the screen must ask the host for a timeout of 5000.
        assertEquals(5000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
        List<String> variables = Arrays.asList(result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES"));
        // Each variable entry starts with its name and a newline. For this choice %errmsg must
        // come first and %mttemp must not be offered at all.
        assertTrue(variables.get(0).startsWith("%errmsg\n"));
        assertFalse(variables.stream().anyMatch(v -> v.startsWith("%mttemp\n")));

        GetWeatherActivity again = open(GetWeatherActivity.class, EDIT_SETTING, stored);
        assertEquals(1, ((Spinner) again.findViewById(R.id.infoType)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) again.findViewById(R.id.timeSpinner)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.timeSpinner)).setSelection(0);
        // Switching timeSpinner to item 0 puts %mttemp first, so the offered variables depend on
        // the time choice.
        variables = Arrays.asList(leave(again).getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES"));
        assertTrue(variables.get(0).startsWith("%mttemp\n"));
    }

    @Test
    public void getTwilight() {
        FireGetTwilight screen = open(FireGetTwilight.class, EDIT_SETTING, null);
        // Kept in a variable because the test changes it between attempts to leave.
        EditText lat = screen.findViewById(R.id.editTextLat);
        ((EditText) screen.findViewById(R.id.editTextLon)).setText("-0.12");
        ((EditText) screen.findViewById(R.id.editTextTime)).setText("1700000000");
        ((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(2);
        // Latitude is still empty, so leaving is refused: leave returns null and the screen shows
        // invalid_input.
        assertEquals(null, leave(screen));
        assertEquals(screen.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        lat.setText("91");
        // A latitude of 91 is outside -90..90, so the screen stays open again.
        assertEquals(null, leave(screen));
        lat.setText("%mylat");
        // A Tasker variable name is accepted in place of a number, so the setting now saves.
        Bundle stored = accepted(leave(screen), true, "Twilight: nautical");
        // The bundle names LAT, LON and TIME, separated by spaces, as the keys in which the host
        // is to replace variables.
        assertEquals("com.zenrotro.meteotask.extra.LAT com.zenrotro.meteotask.extra.LON com.zenrotro.meteotask.extra.TIME",
                stored.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));

        FireGetTwilight again = open(FireGetTwilight.class, EDIT_SETTING, stored);
        // On reopening, the variable name and the time come back exactly as typed, along with the
        // spinner choice.
        assertEquals("%mylat", ((EditText) again.findViewById(R.id.editTextLat)).getText().toString());
        assertEquals("1700000000", ((EditText) again.findViewById(R.id.editTextTime)).getText().toString());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerType)).getSelectedItemPosition());
    }

    @Test
    public void autoUpdate() {
        FireAutoUpdate screen = open(FireAutoUpdate.class, EDIT_SETTING, null);
        ((Switch) screen.findViewById(R.id.switchEnabled)).setChecked(true);
        // Turning the switch on gives the enabled blurb, and reopening the screen shows the switch
        // still checked.
        Bundle stored = accepted(leave(screen), true, screen.getString(R.string.blurb_auto_enabled));
        assertTrue(((Switch) open(FireAutoUpdate.class, EDIT_SETTING, stored).findViewById(R.id.switchEnabled)).isChecked());
    }

    @Test
    public void manualUpdateAndDataRefreshedCloseAtOnce() {
        FireManualUpdate manual = open(FireManualUpdate.class, EDIT_SETTING, null);
        // This screen takes no input, so leave gets a result at once.
        Intent result = leave(manual);
        accepted(result, true, manual.getString(R.string.blurb_manual_update));
        // A manual update asks the host for a timeout of 30000.
        assertEquals(30000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
        QueryDataRefreshed refreshed = open(QueryDataRefreshed.class, EDIT_CONDITION, null);
        // QueryDataRefreshed is a condition, so its bundle is validated with action false.
        accepted(leave(refreshed), false, refreshed.getString(R.string.blurb_data_refreshed));
    }

    @Test
    public void queryWeather() {
        QueryWeatherActivity screen = open(QueryWeatherActivity.class, EDIT_CONDITION, null);
        ListView conditions = screen.findViewById(R.id.listView);
        Spinner time = screen.findViewById(R.id.spinnerTimeCondition);
        time.setSelection(11);
        // A time is chosen but no weather is checked, so leaving is refused with
        // no_selected_weather.
        assertEquals(null, leave(screen));
        assertEquals(screen.getString(R.string.no_selected_weather), ShadowToast.getTextOfLatestToast());
        conditions.setItemChecked(2, true);
        Bundle stored = accepted(leave(screen), false, screen.getString(R.string.current));
        // Checking list row 2 stores the single condition "3", and the blurb is the current
        // string.
        assertArrayEquals(new Object[] {"3"}, stored.getStringArrayList("com.zenrotro.meteotask.extra.CONDITIONS").toArray());

        QueryWeatherActivity again = open(QueryWeatherActivity.class, EDIT_CONDITION, stored);
        // Reopening restores both the checked row and the time choice.
        assertTrue(((ListView) again.findViewById(R.id.listView)).isItemChecked(2));
        assertEquals(11, ((Spinner) again.findViewById(R.id.spinnerTimeCondition)).getSelectedItemPosition());
    }

    @Test
    public void queryNight() {
        QueryNightActivity screen = open(QueryNightActivity.class, EDIT_CONDITION, null);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        // Spinner item 1 gives the blurb "It is night", and the choice is restored when the screen
        // is reopened.
        Bundle stored = accepted(leave(screen), false, "It is night");
        assertEquals(1, ((Spinner) open(QueryNightActivity.class, EDIT_CONDITION, stored)
                .findViewById(R.id.spinner)).getSelectedItemPosition());
    }
}
