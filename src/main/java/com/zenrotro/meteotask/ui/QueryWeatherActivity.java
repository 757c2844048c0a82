/*
 * Builds the form for a weather query: a spinner of forecast periods with a final
 * current-conditions entry, and a multi-choice list of weather conditions. onFormCreate fills both
 * widgets and, on a fresh start with extras, preselects the stored period and conditions.
 * validateInput then requires at least one checked condition, and buildRequestBundle turns the
 * checked rows into condition codes for QueryWeatherRequest. getBlurb and getHelpEntries read the
 * same spinner selection, where the value 99999 marks current conditions. The unit preference is
 * watched only between onResume and onPause, and it picks the temperature and wind unit strings
 * that appear in the help text.
 */
package com.zenrotro.meteotask.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenrotro.meteotask.R;

import plugin.BaseQueryActivity;
import plugin.OptionPositions;
import weather.request.ForecastPeriod;
import weather.request.QueryWeatherRequest;
import weather.request.WeatherCondition;

import java.util.ArrayList;
import java.util.List;

public class QueryWeatherActivity extends BaseQueryActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Spinner timeSpinner;
	private ListView conditionList;
	/**
	 * Resource ids that line up with the rows of conditionList index for index, since both come
	 * from R.array.conditions; an entry is 0 where the array item holds no resource reference.
	 */
	private ArrayList<Integer> conditionIds;
	/**
	 * String resource ids for the temperature and wind units, set from the unit preference in
	 * onResume and onSharedPreferenceChanged and read by the help builders.
	 */
	private int tempUnitRes;
	private int windUnitRes;
	/**
	 * If still showing, it is dismissed and cleared in onDestroy.
	 */
	private AlertDialog dialog;

	public QueryWeatherActivity() {
		super(QueryWeatherRequest.class);
	}

	/**
	 * Help entries for current conditions, where each string has three lines: the placeholder
	 * token, its title and its unit or format. Only this list adds the error message, sunrise,
	 * sunset and time tokens, and its rain and snow titles are the plain ones rather than the
	 * next-period titles.
	 */
	private List<String> buildCurrentDescriptions()  {
		List<String> descriptions = new ArrayList<String>();
		descriptions.add("%errmsg\n" + getString(R.string.errmsg_title) + "\n" +
				getString(R.string.errmsg_descr));
		descriptions.add("%mtsunrise\n" + getString(R.string.sunrise_title) + "\n" +
				getString(R.string.timestamp));
		descriptions.add("%mtsunset\n" + getString(R.string.sunset_title) + "\n" +
				getString(R.string.timestamp));
		descriptions.add("%mttemp\n" + getString(R.string.temp_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mthumidity\n" + getString(R.string.humidity_title) + "\n" +
				getString(R.string.perc));
		descriptions.add("%mttempmin\n" + getString(R.string.tempmin_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mttempmax\n" + getString(R.string.tempmax_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mtpressure\n" + getString(R.string.pressure_title) + "\n" +
				getString(R.string.pressure_descr));
		descriptions.add("%mtwindspeed\n" + getString(R.string.windspeed_title) + "\n" +
				getString(windUnitRes));
		descriptions.add("%mtwinddir\n" + getString(R.string.winddir_title) + "\n" +
				getString(R.string.winddir_descr));
		descriptions.add("%mtcloudness\n" + getString(R.string.cloudness_title) + "\n" +
				getString(R.string.perc));
		descriptions.add("%mticon\n" + getString(R.string.icon_title) + "\n" +
				getString(R.string.icon_descr));
		descriptions.add("%mtcondition\n" + getString(R.string.condition_title) + "\n" +
				getString(R.string.condition_descr));
		descriptions.add("%mtlat\n" + getString(R.string.lat_title) + "\n" +
				getString(R.string.lat_descr));
		descriptions.add("%mtlon\n" + getString(R.string.lon_title) + "\n" +
				getString(R.string.lon_descr));
		descriptions.add("%mttime\n" + getString(R.string.time_descr) + "\n" +
				getString(R.string.timestamp));
		descriptions.add("%mtrain1h\n" + getString(R.string.mtrain1h_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtrain3h\n" + getString(R.string.mtrain3h_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtsnow1h\n" + getString(R.string.mtsnow1h_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtsnow3h\n" + getString(R.string.mtsnow3h_title) + "\n" +
				getString(R.string.mm_desc));
		return descriptions;
	}

	/**
	 * Help entries for day-long forecasts: the short-term set without %mttemp, so only minimum and
	 * maximum temperature are offered.
	 */
	private List<String> buildDailyDescriptions()  {
		List<String> descriptions = new ArrayList<String>();
		descriptions.add("%mthumidity\n" + getString(R.string.humidity_title) + "\n" +
				getString(R.string.perc));
		descriptions.add("%mttempmin\n" + getString(R.string.tempmin_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mttempmax\n" + getString(R.string.tempmax_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mtpressure\n" + getString(R.string.pressure_title) + "\n" +
				getString(R.string.pressure_descr));
		descriptions.add("%mtwindspeed\n" + getString(R.string.windspeed_title) + "\n" +
				getString(windUnitRes));
		descriptions.add("%mtwinddir\n" + getString(R.string.winddir_title) + "\n" +
				getString(R.string.winddir_descr));
		descriptions.add("%mtcloudness\n" + getString(R.string.cloudness_title) + "\n" +
				getString(R.string.perc));
		descriptions.add("%mticon\n" + getString(R.string.icon_title) + "\n" +
				getString(R.string.icon_descr));
		descriptions.add("%mtcondition\n" + getString(R.string.condition_title) + "\n" +
				getString(R.string.condition_descr));
		descriptions.add("%mtlat\n" + getString(R.string.lat_title) + "\n" +
				getString(R.string.lat_descr));
		descriptions.add("%mtlon\n" + getString(R.string.lon_title) + "\n" +
				getString(R.string.lon_descr));
		descriptions.add("%mtrain1h\n" + getString(R.string.mtrain1h_next_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtrain3h\n" + getString(R.string.mtrain3h_next_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtsnow1h\n" + getString(R.string.mtsnow1h_next_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtsnow3h\n" + getString(R.string.mtsnow3h_next_title) + "\n" +
				getString(R.string.mm_desc));
		return descriptions;
	}

	/**
	 * Help entries for sub-day forecasts; the same as the daily set plus the single %mttemp
	 * reading at the front.
	 */
	private List<String> buildShortTermDescriptions()  {
		List<String> descriptions = new ArrayList<String>();
		descriptions.add("%mttemp\n" + getString(R.string.temp_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mthumidity\n" + getString(R.string.humidity_title) + "\n" +
				getString(R.string.perc));
		descriptions.add("%mttempmin\n" + getString(R.string.tempmin_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mttempmax\n" + getString(R.string.tempmax_title) + "\n" +
				getString(tempUnitRes));
		descriptions.add("%mtpressure\n" + getString(R.string.pressure_title) + "\n" +
				getString(R.string.pressure_descr));
		descriptions.add("%mtwindspeed\n" + getString(R.string.windspeed_title) + "\n" +
				getString(windUnitRes));
		descriptions.add("%mtwinddir\n" + getString(R.string.winddir_title) + "\n" +
				getString(R.string.winddir_descr));
		descriptions.add("%mtcloudness\n" + getString(R.string.cloudness_title) + "\n" +
				getString(R.string.perc));
		descriptions.add("%mticon\n" + getString(R.string.icon_title) + "\n" +
				getString(R.string.icon_descr));
		descriptions.add("%mtcondition\n" + getString(R.string.condition_title) + "\n" +
				getString(R.string.condition_descr));
		descriptions.add("%mtlat\n" + getString(R.string.lat_title) + "\n" +
				getString(R.string.lat_descr));
		descriptions.add("%mtlon\n" + getString(R.string.lon_title) + "\n" +
				getString(R.string.lon_descr));
		descriptions.add("%mtrain1h\n" + getString(R.string.mtrain1h_next_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtrain3h\n" + getString(R.string.mtrain3h_next_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtsnow1h\n" + getString(R.string.mtsnow1h_next_title) + "\n" +
				getString(R.string.mm_desc));
		descriptions.add("%mtsnow3h\n" + getString(R.string.mtsnow3h_next_title) + "\n" +
				getString(R.string.mm_desc));
		return descriptions;
	}

	@Override
	protected String getBlurb() {
		// 99999 is the value that onFormCreate gives the current entry, so it gets its own blurb
		// instead of the forecast template.
		if (((OptionPositions)timeSpinner.getSelectedItem()).getValue() == 99999)
			return getString(R.string.current);

		// The selected label is lower-cased before it is inserted into the blurb_forecast format
		// string.
		return getString(R.string.blurb_forecast, ((OptionPositions)timeSpinner.getSelectedItem()).getLabel().toLowerCase());
	}

	@Override
	protected Bundle buildRequestBundle() {
		int time = ((OptionPositions)timeSpinner.getSelectedItem()).getValue();
		// The returned map holds every position that was ever toggled, with false for those
		// unchecked again, so the value is tested as well as the id.
		SparseBooleanArray weatherSelected = conditionList.getCheckedItemPositions();
		ArrayList<String> filterList = new ArrayList<String>();
		for (int i = 0; i < weatherSelected.size(); i++) {
			// Positions whose resource id is 0 are skipped, and each kept id is mapped through
			// WeatherCondition to its code, sent as a string. Example: rows 1 and 3 checked, and
			// row 2 checked then cleared, gives {1:true, 2:false, 3:true}, so two codes are added.
			if (weatherSelected.valueAt(i) && conditionIds.get(weatherSelected.keyAt(i)) != 0)
				filterList.add(WeatherCondition.fromResId(conditionIds.get(weatherSelected.keyAt(i))).getCode().toString());
		}

		return QueryWeatherRequest.createQueryWeatherBundle(getApplicationContext(),
				time, filterList);
	}

	@Override
	protected List<String> getHelpEntries() {
		int time = ((OptionPositions)timeSpinner.getSelectedItem()).getValue();
		// Current conditions bypass the ForecastPeriod lookup entirely.
		if (time == 99999)
			return buildCurrentDescriptions();

		ForecastPeriod timePeriod = ForecastPeriod.fromCode(time);
		// A value that fromCode does not recognise falls back to THREE_HOURS, which lands on the
		// short-term list.
		if (timePeriod == null)
			timePeriod = ForecastPeriod.THREE_HOURS;

		// Only the three sub-day periods use the short-term list; every other period, TODAY
		// included, falls out of the switch to the daily list.
		switch (timePeriod) {
            case THREE_HOURS:
            case SIX_HOURS:
            case TWELVE_HOURS:
                return buildShortTermDescriptions();
        }

		return buildDailyDescriptions();
	}

	@Override
	protected void onFormCreate(Bundle savedInstanceState, Bundle args) {
		// The views are looked up right after setContentView because the rest of this method and
		// the other overrides dereference timeSpinner and conditionList.
		setContentView(R.layout.condition_weather);
		conditionList = (ListView)findViewById(R.id.listView);
		timeSpinner = (Spinner)findViewById(R.id.spinnerTimeCondition);

		// Add content to Spinner
		List<OptionPositions> periods = new ArrayList<OptionPositions>();
		// Each entry's value is its ForecastPeriod ordinal, and this order fixes the spinner
		// positions; the current entry uses 99999 so the other methods can tell it apart.
		periods.add(new OptionPositions(getString(R.string.three_hours), ForecastPeriod.THREE_HOURS.ordinal()));
		periods.add(new OptionPositions(getString(R.string.six_hours), ForecastPeriod.SIX_HOURS.ordinal()));
		periods.add(new OptionPositions(getString(R.string.twelve_hours), ForecastPeriod.TWELVE_HOURS.ordinal()));
		periods.add(new OptionPositions(getString(R.string.today), ForecastPeriod.TODAY.ordinal()));
		periods.add(new OptionPositions(getString(R.string.one_day), ForecastPeriod.ONE_DAY.ordinal()));
		periods.add(new OptionPositions(getString(R.string.two_day), ForecastPeriod.TWO_DAY.ordinal()));
		periods.add(new OptionPositions(getString(R.string.three_day), ForecastPeriod.THREE_DAY.ordinal()));
        periods.add(new OptionPositions(getString(R.string.four_day), ForecastPeriod.FOUR_DAY.ordinal()));
        periods.add(new OptionPositions(getString(R.string.five_day), ForecastPeriod.FIVE_DAY.ordinal()));
        periods.add(new OptionPositions(getString(R.string.six_day), ForecastPeriod.SIX_DAY.ordinal()));
        periods.add(new OptionPositions(getString(R.string.seven_day), ForecastPeriod.SEVEN_DAY.ordinal()));
        periods.add(new OptionPositions(getString(R.string.current), 99999));
		ArrayAdapter<OptionPositions> timeSpinnerAdapter = new ArrayAdapter<OptionPositions>(this,
			android.R.layout.simple_spinner_item, periods);
		timeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		timeSpinner.setAdapter(timeSpinnerAdapter);

		// build condition array
		String[] conditionNames = getResources().getStringArray(R.array.conditions);
		// The same array is read twice, once as display names for the list and once through
		// TypedArray as the resource id behind each item, so name i and conditionIds i describe
		// the same row.
		TypedArray ar = getResources().obtainTypedArray(R.array.conditions);
		int len = ar.length();
		conditionIds = new ArrayList<Integer>();
		try {
			for (int i = 0; i < len; ++i)
				conditionIds.add(ar.getResourceId(i, 0));
		} finally {
			// Recycling in finally releases the TypedArray even if reading an id throws.
			ar.recycle();
		}

		ArrayAdapter<String> conditionListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, conditionNames);
		// Multiple choice mode is what lets getCheckedItemPositions and getCheckedItemCount report
		// the user's picks.
		conditionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		conditionList.setAdapter(conditionListAdapter);

		// Preselection runs only when there is no saved state, so selections restored after
		// recreation are not overwritten.
		if (savedInstanceState == null && hasExtras(args)) {
			// A missing TIME extra reads as 0, which then goes through fromCode like any other
			// code.
			int time = args.getInt("com.zenrotro.meteotask.extra.TIME", 0);
			if (time == 99999)
				timeSpinner.setSelection(OptionPositions.findPosition(timeSpinnerAdapter, time));
			else {
				// Other stored times are codes, converted back to a ForecastPeriod and then to its
				// ordinal to find the spinner entry; an unknown code leaves the default selection.
				ForecastPeriod fp = ForecastPeriod.fromCode(time);
				if (fp != null)
					timeSpinner.setSelection(OptionPositions.findPosition(timeSpinnerAdapter, fp.ordinal()));
			}
			List<String> conditions = args.getStringArrayList("com.zenrotro.meteotask.extra.CONDITIONS");
			if (conditions != null) {
				// A non-numeric entry ends the whole loop through the catch below, and conditions
				// checked before it stay checked.
				try {
					for (String c: conditions) {
						// Each stored condition is a numeric code string, turned into the string
						// resource id kept in conditionIds; ids not in that list are ignored.
						int resId = WeatherCondition.getStringRes(WeatherCondition.fromCode(Integer.parseInt(c)));
						int idx = conditionIds.indexOf(resId);
						if (idx != -1)
							conditionList.setItemChecked(idx, true);
					}
				}
				catch (NumberFormatException e) {
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if it is still showing, then drops the reference so nothing holds
		// it after destruction.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so unit changes are observed
		// only while the activity is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);

		// The unit is read again here because changes made while paused never reached the
		// listener. A stored "0", or no value at all, selects R.string.celsius and R.string.ms;
		// any other value selects R.string.fahrenheit and R.string.fps.
		if (preferences.getString("unit", "0").equals("0")) {
			tempUnitRes = R.string.celsius;
			windUnitRes = R.string.ms;
		} else {
			tempUnitRes = R.string.fahrenheit;
			windUnitRes = R.string.fps;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// Uses the same mapping as onResume, and any other key is ignored.
		if (key.equals("unit")) {
			if (sharedPreferences.getString(key, "0").equals("0")) {
				tempUnitRes = R.string.celsius;
				windUnitRes = R.string.ms;
			} else {
				tempUnitRes = R.string.fahrenheit;
				windUnitRes = R.string.fps;
			}
		}
	}


	@Override
	public boolean validateInput() {
		// At least one condition must be checked; otherwise a toast explains why and false is
		// returned.
		if (conditionList.getCheckedItemCount() == 0) {
			Toast.makeText(this, R.string.no_selected_weather, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

}
