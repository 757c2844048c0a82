/*
 * Checks that weather stored by TestWeather comes back to the host, both as RETRIEVE work in
 * UpdateService and as the answer to the weather condition query. retrieve enqueues the work with
 * a completion intent, runs the started service and reads the last completion broadcast.
 * assertVariables then compares the answer's variables with name-value pairs. Every test starts
 * from an empty database, so stored weather exists only where a test calls TestWeather.store.
 */
package com.zenrotro.meteotask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.TestWeather;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weather.request.ForecastPeriod;
import weather.request.ForecastType;
import weather.request.QueryWeatherRequest;
import weather.request.WeatherCondition;

/** The stored weather reaches the plug-in: UpdateService's RETRIEVE and the weather condition. */
@RunWith(RobolectricTestRunner.class)
public class RetrieveWeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Emptying the database before each test means the first part of
     * failuresAnswerTwoWithAnErrorMessage finds no data.
     */
    @Before
    public void emptyDatabase() {
        TestWeather.emptyDatabase(app);
    }

    /**
     * Host.completion returns the last DONE broadcast, and broadcasts pile up within a test. Each
     * call therefore reads the answer of the retrieval it has just run.
     */
    private Host.Answer retrieve(ForecastType type, ForecastPeriod period) {
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(Host.DONE).toUri(Intent.URI_INTENT_SCHEME));
        UpdateService.enqueueRetrieve(app, fire, type, period);
        Host.runStartedServices();
        return Host.completion();
    }

    private static void assertVariables(Host.Answer answer, String... pairs) {
        // When the code is not -1, the failure message is the whole answer, so a wrong code also
        // shows its variables.
        assertEquals(answer.toString(), -1, answer.code);
        // pairs alternates variable name and expected value, so its length must be even.
        for (int i = 0; i < pairs.length; i += 2)
            assertEquals(pairs[i], pairs[i + 1], answer.get(pairs[i]));
    }

    /**
     * These are the values the stored weather yields for every retrieval in
     * eachVariableCarriesItsOwnColumn. The temperature and the precipitation amounts differ by
     * period and are appended with with().
     */
    private static final String[] SHARED = {"%mthumidity", "81.0", "%mttempmin", "10.0", "%mttempmax", "20.0",
            "%mtpressure", "1012.0", "%mtwindspeed", "4.1", "%mtwinddir", "80.0", "%mtcloudness", "90.0",
            "%mtlat", "51.51", "%mtlon", "-0.13", "%mtcondition", "Rain",
            "%mticon", "content://com.zenrotro.meteotask.provider/10d.png"};

    private static String[] with(String[] shared, String... more) {
        ArrayList<String> all = new ArrayList<>(Arrays.asList(shared));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    @Test
    public void eachVariableCarriesItsOwnColumn() throws Exception {
        TestWeather.store(app);
        // The current and six-hour forecasts give the same values. The two-day forecast has no
        // %mttemp checked, and its 3h rain and snow equal the 1h values, 0.3 and 0.1.
        assertVariables(retrieve(ForecastType.CURRENT, null), with(SHARED, "%mttemp", "20.0",
                "%mtrain1h", "0.3", "%mtrain3h", "0.9", "%mtsnow1h", "0.1", "%mtsnow3h", "0.2"));
        assertVariables(retrieve(ForecastType.FORECAST, ForecastPeriod.SIX_HOURS), with(SHARED, "%mttemp", "20.0",
                "%mtrain1h", "0.3", "%mtrain3h", "0.9", "%mtsnow1h", "0.1", "%mtsnow3h", "0.2"));
        assertVariables(retrieve(ForecastType.FORECAST, ForecastPeriod.TWO_DAY), with(SHARED,
                "%mtrain1h", "0.3", "%mtrain3h", "0.3", "%mtsnow1h", "0.1", "%mtsnow3h", "0.1"));
    }

    @Test
    public void imperialUnitsGiveFahrenheit() throws Exception {
        TestWeather.store(app);
        // Unit "1" converts to Fahrenheit: 20 °C × 9/5 + 32 = 68.0 for the temperature, and 10 °C
        // gives 50.0 for the minimum.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit", "1").commit();
        assertVariables(retrieve(ForecastType.CURRENT, null), "%mttemp", "68.0", "%mttempmin", "50.0");
        assertVariables(retrieve(ForecastType.FORECAST, ForecastPeriod.THREE_HOURS), "%mttemp", "68.0");
        assertVariables(retrieve(ForecastType.FORECAST, ForecastPeriod.TODAY), "%mttempmax", "68.0");
    }

    @Test
    public void failuresAnswerTwoWithAnErrorMessage() throws Exception {
        // With the database empty, current and forecast retrievals all fail with 2. Only the first
        // message is checked against no_data.
        Host.Answer empty = retrieve(ForecastType.CURRENT, null);
        assertEquals(2, empty.code);
        assertEquals(app.getString(R.string.no_data), empty.get("%errmsg"));
        assertEquals(2, retrieve(ForecastType.FORECAST, ForecastPeriod.THREE_HOURS).code);
        assertEquals(2, retrieve(ForecastType.FORECAST, ForecastPeriod.ONE_DAY).code);

        TestWeather.store(app);
        // With provider "1", the weather is stored and a one-day forecast still fails, this time
        // with a different error message.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("provider", "1").commit();
        Host.Answer google = retrieve(ForecastType.FORECAST, ForecastPeriod.ONE_DAY);
        assertEquals(2, google.code);
        assertEquals(app.getString(R.string.google_only_current), google.get("%errmsg"));
    }

    @Test
    public void weatherConditionAnswersFromTheStoredWeather() throws Exception {
        TestWeather.store(app);
        ArrayList<String> rain = new ArrayList<>(Arrays.asList(WeatherCondition.RAIN.getCode().toString()));
        // This query passes 99999 as the period code, while the later queries pass ForecastPeriod
        // codes. A matching condition answers 16 and carries the stored weather's variables.
        Host.Answer ticked = Host.query(QueryWeatherRequest.createQueryWeatherBundle(app, 99999, rain));
        assertEquals(16, ticked.code);
        assertEquals("81.0", ticked.get("%mthumidity"));
        assertEquals("Rain", ticked.get("%mtcondition"));

        ArrayList<String> snow = new ArrayList<>(Arrays.asList(WeatherCondition.SNOW.getCode().toString()));
        // A condition that does not match answers 17 and carries no variables at all.
        Host.Answer other = Host.query(QueryWeatherRequest.createQueryWeatherBundle(app, 99999, snow));
        assertEquals(17, other.code);
        assertNull(other.variables);
        assertEquals(16, Host.query(QueryWeatherRequest.createQueryWeatherBundle(app,
                ForecastPeriod.THREE_HOURS.getCode(), rain)).code);
        assertEquals(16, Host.query(QueryWeatherRequest.createQueryWeatherBundle(app,
                ForecastPeriod.ONE_DAY.getCode(), rain)).code);
    }
}
