package com.zenrotro.meteotask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.meteotask.core.MeteoDatabaseHelper;
import com.zenrotro.meteotask.core.MeteoTask;
import com.zenrotro.meteotask.services.UpdateService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather.api.CurrentWeather;
import weather.api.DailyForecast;
import weather.api.HourlyForecast;
import weather.request.ForecastPeriod;

/**
 * Weather service replies for tests, timed relative to now, with a different value in each
 * column: humidity 81, pressure 1012, wind 4.1 m/s from 80°, clouds 90 %, rain 0.3/0.9 mm,
 * snow 0.1/0.2 mm, 20 °C (10 °C minimum), light rain (500, icon 10d), at 51.51, -0.13.
 */
public final class TestWeather {
    public static final ForecastPeriod[] HOURS = {ForecastPeriod.THREE_HOURS, ForecastPeriod.SIX_HOURS, ForecastPeriod.TWELVE_HOURS};
    public static final ForecastPeriod[] DAYS = {ForecastPeriod.TODAY, ForecastPeriod.ONE_DAY, ForecastPeriod.TWO_DAY,
            ForecastPeriod.THREE_DAY, ForecastPeriod.FOUR_DAY, ForecastPeriod.FIVE_DAY, ForecastPeriod.SIX_DAY, ForecastPeriod.SEVEN_DAY};

    private static JSONObject reading(long dtSeconds) throws JSONException {
        return new JSONObject()
                .put("dt", dtSeconds)
                .put("weather", new JSONArray().put(new JSONObject().put("id", 500).put("main", "Rain").put("icon", "10d")))
                .put("main", new JSONObject().put("temp", 293.15).put("temp_min", 283.15).put("temp_max", 293.15)
                        .put("pressure", 1012).put("humidity", 81))
                .put("wind", new JSONObject().put("speed", 4.1).put("deg", 80))
                .put("clouds", new JSONObject().put("all", 90))
                .put("rain", new JSONObject().put("1h", 0.3).put("3h", 0.9))
                .put("snow", new JSONObject().put("1h", 0.1).put("3h", 0.2));
    }

    private static JSONObject city(String name) throws JSONException {
        return new JSONObject().put("name", name).put("coord", new JSONObject().put("lat", 51.51).put("lon", -0.13));
    }

    public static JSONObject current(String name) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        return reading(now).put("cod", 200).put("name", name)
                .put("coord", new JSONObject().put("lat", 51.51).put("lon", -0.13))
                .put("sys", new JSONObject().put("sunrise", now - 3600).put("sunset", now + 3600));
    }

    /** The 3-hourly forecast, with entries at the times the plug-in asks for. */
    public static JSONObject hourly(String name) throws JSONException {
        JSONArray list = new JSONArray();
        for (ForecastPeriod period : HOURS)
            list.put(reading(UpdateService.getForecastTime(period) / 1000));
        return new JSONObject().put("cod", "200").put("city", city(name)).put("list", list);
    }

    /** The daily forecast, one entry at noon UTC of today and each of the 7 days after. */
    public static JSONObject daily(String name) throws JSONException {
        JSONArray list = new JSONArray();
        for (ForecastPeriod period : DAYS)
            list.put(new JSONObject()
                    .put("dt", UpdateService.getForecastTime(period) / 1000 + 12 * 3600)
                    .put("temp", new JSONObject().put("min", 283.15).put("max", 293.15))
                    .put("pressure", 1012).put("humidity", 81)
                    .put("weather", new JSONArray().put(new JSONObject().put("id", 500).put("icon", "10d")))
                    .put("speed", 4.1).put("deg", 80).put("clouds", 90).put("rain", 0.3).put("snow", 0.1));
        return new JSONObject().put("cod", "200").put("city", city(name)).put("list", list);
    }

    public static MeteoDatabaseHelper database(Context context) {
        return MeteoTask.from(context.getApplicationContext()).getComponent();
    }

    /**
     * Empties the tables: MeteoTask keeps its helper in a static field, which outlives the
     * Application of one test under Robolectric, and with it the database of the test before.
     */
    public static void emptyDatabase(Context context) {
        MeteoDatabaseHelper helper = database(context);
        try {
            helper.clearAll(helper.getWritableDatabase());
        } finally {
            helper.close();
        }
    }

    /** Stores all three replies as the sync does. */
    public static void store(Context context) throws JSONException {
        MeteoDatabaseHelper helper = database(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            helper.saveCurrent(db, new CurrentWeather(current("London")));
            helper.saveHourly(db, new HourlyForecast(hourly("London")));
            helper.saveDaily(db, new DailyForecast(daily("London")));
        } finally {
            helper.close();
        }
    }
}
