/*
 * Lets the user choose current weather or a forecast over a time span, and turns that choice into
 * a weather request bundle. Info spinner positions map to ForecastType ordinals, and time spinner
 * positions map to ForecastPeriod values through timeOptions, which onFormCreate fills. onResume
 * reads the unit preference and keeps listening for changes until onPause, so help entries show
 * the matching temperature and speed units. The request bundle, the blurb and the help list all
 * follow the current pair of spinner selections.
 */
package com.zenrotro.meteotask.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zenrotro.meteotask.R;

import java.util.ArrayList;
import java.util.List;

import weather.request.ForecastPeriod;
import weather.request.ForecastType;
import weather.request.WeatherRequest;

import collection.OptionMap;

import plugin.BaseQueryActivity;

/**
 * Plugin settings screen for fetching weather information.
 */

public class GetWeatherActivity extends BaseQueryActivity implements AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Its position doubles as the ForecastType ordinal, so its entries must follow the enum order.
     */
    private Spinner infoSpinner;
    private Spinner timeSpinner;

    /**
     * These are string resource ids for the unit labels. They are set in onResume and on unit
     * changes, and the help list builders read them.
     */
    private int temperatureUnitRes;
    private int speedUnitRes;

    /**
     * Keys 0 to 10 are time spinner positions; keyOf goes the other way, from a period back to its
     * position.
     */
    private OptionMap<Integer, ForecastPeriod> timeOptions = new OptionMap<>();

    public GetWeatherActivity() {
        super(WeatherRequest.class);
    }

    @Override
    public boolean validateInput() {
        // Every spinner combination is accepted.
        return true;
    }

    @Override
    protected Bundle buildRequestBundle() {
        // For example, a selected info position of 1 gives ForecastType.values()[1], whose ordinal
        // 1 then goes into the bundle.
        ForecastType queryType = ForecastType.values()[infoSpinner.getSelectedItemPosition()];
        // The period is looked up even for current weather, where it goes unused.
        ForecastPeriod forecastPeriod = timeOptions.get(timeSpinner.getSelectedItemPosition());

        // Every type except CURRENT sends the period code along; current weather sends only the
        // type.
        if (queryType != ForecastType.CURRENT) {
            return WeatherRequest.createWeatherTextTimeBundle(getApplicationContext(), queryType.ordinal(),
                    forecastPeriod.getCode());
        } else {
            return WeatherRequest.createWeatherBundle(getApplicationContext(), queryType.ordinal());
        }
    }

    @Override
    protected void onFormCreate(Bundle savedInstance, Bundle initialData) {
        setContentView(R.layout.get_weather);

        infoSpinner = (Spinner) findViewById(R.id.infoType);
        // The listener keeps the time spinner's enabled state in step with the chosen type.
        infoSpinner.setOnItemSelectedListener(this);

        // Disable the spinner while the time options are filled in
        infoSpinner.setEnabled(false);

        timeSpinner = (Spinner) findViewById(R.id.timeSpinner);

        // This order must match the time spinner entries and the weather_time_entries array, which
        // getBlurb indexes with the same key.
        timeOptions.put(0, ForecastPeriod.THREE_HOURS);
        timeOptions.put(1, ForecastPeriod.SIX_HOURS);
        timeOptions.put(2, ForecastPeriod.TWELVE_HOURS);
        timeOptions.put(3, ForecastPeriod.TODAY);
        timeOptions.put(4, ForecastPeriod.ONE_DAY);
        timeOptions.put(5, ForecastPeriod.TWO_DAY);
        timeOptions.put(6, ForecastPeriod.THREE_DAY);
        timeOptions.put(7, ForecastPeriod.FOUR_DAY);
        timeOptions.put(8, ForecastPeriod.FIVE_DAY);
        timeOptions.put(9, ForecastPeriod.SIX_DAY);
        timeOptions.put(10, ForecastPeriod.SEVEN_DAY);

        // Enable the input spinner
        infoSpinner.setEnabled(true);

        // Selections are restored only on a first creation with extras; the TEXT extra is used
        // directly as the info spinner position.
        if (savedInstance == null && hasExtras(initialData)) {
            infoSpinner.setSelection(initialData.getInt("com.zenrotro.meteotask.extra.TEXT"));

            // -1 Indicates there is no time attached to the intent extras
            int rawTime = initialData.getInt("com.zenrotro.meteotask.extra.TIME", -1);

            // Without a time, the time spinner is disabled. Otherwise the code is turned back into
            // a period and then into its spinner position; for example, the ONE_DAY code selects
            // position 4.
            if (rawTime == -1) {
                timeSpinner.setEnabled(false);
            } else {
                ForecastPeriod period = ForecastPeriod.fromCode(rawTime);
                timeSpinner.setSelection(timeOptions.keyOf(period));
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The position maps straight to a ForecastType. CURRENT disables the time spinner and
        // FORECAST enables it; any other type leaves it as it is.
        ForecastType pos = ForecastType.values()[i];
        if (pos == ForecastType.CURRENT) {
            timeSpinner.setEnabled(false);
        } else if (pos == ForecastType.FORECAST) {
            timeSpinner.setEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected String getBlurb() {
        // For anything but current weather, the blurb names the selected span.
        // keyOf(get(position)) gives the position back, so position 4 picks the fifth
        // weather_time_entries string, lowercased.
        ForecastType pos = ForecastType.values()[infoSpinner.getSelectedItemPosition()];
        ForecastPeriod ftime = timeOptions.get(timeSpinner.getSelectedItemPosition());
        if (pos != ForecastType.CURRENT) {
            return getString(R.string.blurb_forecast, getResources().getStringArray(R.array.weather_time_entries)[timeOptions.keyOf(ftime)].toLowerCase());
        } else {
            return getString(R.string.blurb_current);
        }
    }

    @Override
    protected int getTimeoutMillis() {
        // Five seconds, shorter than the 30 seconds used by the twilight and manual update
        // screens.
        return 5000;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is unregistered on pause, so unit changes are tracked only while the screen
        // is resumed; onResume registers it again.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unit is read on every resume so that a change made while paused, when no listener
        // was registered, is still picked up.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(this);
        String unit = settings.getString("unit", "0");
        // "0", which is also the default, selects Celsius and m/s; any other value selects
        // Fahrenheit and fps.
        if (unit.equals("0")) {
            temperatureUnitRes = R.string.celsius;
            speedUnitRes = R.string.ms;
        } else {
            temperatureUnitRes = R.string.fahrenheit;
            speedUnitRes = R.string.fps;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to other keys are ignored; for the unit key, this repeats the mapping done in
        // onResume.
        if ("unit".equals(key)) {
            String value = sharedPreferences.getString(key, "0");
            if (value.equals("0")) {
                temperatureUnitRes = R.string.celsius;
                speedUnitRes = R.string.ms;
            } else {
                temperatureUnitRes = R.string.fahrenheit;
                speedUnitRes = R.string.fps;
            }
        }
    }

    @Override
    protected List<String> getHelpEntries() {
        // These are the same position-to-value lookups that buildRequestBundle and getBlurb use.
        ForecastType pos = ForecastType.values()[infoSpinner.getSelectedItemPosition()];
        ForecastPeriod ftime = timeOptions.get(timeSpinner.getSelectedItemPosition());

        // Current weather gets its own list. Forecasts of 3, 6 or 12 hours get the hourly list,
        // and every other span gets the daily one.
        if (pos != ForecastType.CURRENT) {
            switch (ftime) {
                case THREE_HOURS:
                case SIX_HOURS:
                case TWELVE_HOURS:
                    return buildHourlyFields();
                default:
                    return buildDailyFields();
            }
        } else {
            return buildCurrentFields();
        }
    }

    /**
     * This is the widest list, and the only one with sunrise, sunset, time, dew point and
     * feels-like entries; the last two carry a note that they come from one provider only. Each
     * entry joins the variable name, its title and its unit or description with newlines.
     */
    private List<String> buildCurrentFields() {
        List<String> info = new ArrayList<>();
        info.add("%errmsg\n" + getString(R.string.errmsg_title) + "\n" + getString(R.string.errmsg_descr));
        info.add("%mtsunrise\n" + getString(R.string.sunrise_title) + "\n" + getString(R.string.timestamp));
        info.add("%mtsunset\n" + getString(R.string.sunset_title) + "\n" + getString(R.string.timestamp));
        info.add("%mttemp\n" + getString(R.string.temp_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mthumidity\n" + getString(R.string.humidity_title) + "\n" + getString(R.string.perc));
        info.add("%mttempmin\n" + getString(R.string.tempmin_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mttempmax\n" + getString(R.string.tempmax_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mtpressure\n" + getString(R.string.pressure_title) + "\n" + getString(R.string.pressure_descr));
        info.add("%mtwindspeed\n" + getString(R.string.windspeed_title) + "\n" + getString(speedUnitRes));
        info.add("%mtwinddir\n" + getString(R.string.winddir_title) + "\n" + getString(R.string.winddir_descr));
        info.add("%mtcloudness\n" + getString(R.string.cloudness_title) + "\n" + getString(R.string.perc));
        info.add("%mticon\n" + getString(R.string.icon_title) + "\n" + getString(R.string.icon_descr));
        info.add("%mtcondition\n" + getString(R.string.condition_title) + "\n" + getString(R.string.condition_descr));
        info.add("%mtlat\n" + getString(R.string.lat_title) + "\n" + getString(R.string.lat_descr));
        info.add("%mtlon\n" + getString(R.string.lon_title) + "\n" + getString(R.string.lon_descr));
        info.add("%mttime\n" + getString(R.string.time_descr) + "\n" + getString(R.string.timestamp));
        info.add("%mtrain1h\n" + getString(R.string.mtrain1h_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtrain3h\n" + getString(R.string.mtrain3h_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtsnow1h\n" + getString(R.string.mtsnow1h_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtsnow3h\n" + getString(R.string.mtsnow3h_title) + "\n" + getString(R.string.mm_desc));
        // The unit and the provider note share the description line, joined by ". ".
        info.add("%mtdewpoint\n" + getString(R.string.mtdewpoint_title) + "\n" + getString(temperatureUnitRes) + ". "
                + getString(R.string.only_google_provider));
        info.add("%mtfeelsliketemp\n" + getString(R.string.mtfeelsliketemp_title) + "\n" + getString(temperatureUnitRes) + ". "
                + getString(R.string.only_google_provider));
        return info;
    }

    /**
     * Holds the same entries as the hourly list, but with %errmsg in place of %mttemp.
     */
    private List<String> buildDailyFields() {
        List<String> info = new ArrayList<>();
        info.add("%errmsg\n" + getString(R.string.errmsg_title) + "\n" + getString(R.string.errmsg_descr));
        info.add("%mthumidity\n" + getString(R.string.humidity_title) + "\n" + getString(R.string.perc));
        info.add("%mttempmin\n" + getString(R.string.tempmin_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mttempmax\n" + getString(R.string.tempmax_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mtpressure\n" + getString(R.string.pressure_title) + "\n" + getString(R.string.pressure_descr));
        info.add("%mtwindspeed\n" + getString(R.string.windspeed_title) + "\n" + getString(speedUnitRes));
        info.add("%mtwinddir\n" + getString(R.string.winddir_title) + "\n" + getString(R.string.winddir_descr));
        info.add("%mtcloudness\n" + getString(R.string.cloudness_title) + "\n" + getString(R.string.perc));
        info.add("%mticon\n" + getString(R.string.icon_title) + "\n" + getString(R.string.icon_descr));
        info.add("%mtcondition\n" + getString(R.string.condition_title) + "\n" + getString(R.string.condition_descr));
        info.add("%mtlat\n" + getString(R.string.lat_title) + "\n" + getString(R.string.lat_descr));
        info.add("%mtlon\n" + getString(R.string.lon_title) + "\n" + getString(R.string.lon_descr));
        // Rain and snow keep the same variable names as in the current list, but use the "next"
        // titles.
        info.add("%mtrain1h\n" + getString(R.string.mtrain1h_next_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtrain3h\n" + getString(R.string.mtrain3h_next_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtsnow1h\n" + getString(R.string.mtsnow1h_next_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtsnow3h\n" + getString(R.string.mtsnow3h_next_title) + "\n" + getString(R.string.mm_desc));
        return info;
    }

    /**
     * Starts with %mttemp and, unlike the other two lists, has no %errmsg entry.
     */
    private List<String> buildHourlyFields() {
        List<String> info = new ArrayList<>();
        info.add("%mttemp\n" + getString(R.string.temp_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mthumidity\n" + getString(R.string.humidity_title) + "\n" + getString(R.string.perc));
        info.add("%mttempmin\n" + getString(R.string.tempmin_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mttempmax\n" + getString(R.string.tempmax_title) + "\n" + getString(temperatureUnitRes));
        info.add("%mtpressure\n" + getString(R.string.pressure_title) + "\n" + getString(R.string.pressure_descr));
        info.add("%mtwindspeed\n" + getString(R.string.windspeed_title) + "\n" + getString(speedUnitRes));
        info.add("%mtwinddir\n" + getString(R.string.winddir_title) + "\n" + getString(R.string.winddir_descr));
        info.add("%mtcloudness\n" + getString(R.string.cloudness_title) + "\n" + getString(R.string.perc));
        info.add("%mticon\n" + getString(R.string.icon_title) + "\n" + getString(R.string.icon_descr));
        info.add("%mtcondition\n" + getString(R.string.condition_title) + "\n" + getString(R.string.condition_descr));
        info.add("%mtlat\n" + getString(R.string.lat_title) + "\n" + getString(R.string.lat_descr));
        info.add("%mtlon\n" + getString(R.string.lon_title) + "\n" + getString(R.string.lon_descr));
        info.add("%mtrain1h\n" + getString(R.string.mtrain1h_next_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtrain3h\n" + getString(R.string.mtrain3h_next_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtsnow1h\n" + getString(R.string.mtsnow1h_next_title) + "\n" + getString(R.string.mm_desc));
        info.add("%mtsnow3h\n" + getString(R.string.mtsnow3h_next_title) + "\n" + getString(R.string.mm_desc));
        return info;
    }
}
