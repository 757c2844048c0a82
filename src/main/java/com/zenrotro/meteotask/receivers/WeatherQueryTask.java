/*
 * Answers one condition query: it reads stored weather for the current moment or a forecast
 * period, tests whether its condition is among the configured ones, and reports through the
 * receiver's PendingResult. queryType 99999 reads current conditions; a code mapping to three, six
 * or twelve hours, or to no period, reads hourly data; any other period reads daily data. Each
 * read runs on a single-thread executor so the wait is capped at 8 seconds, under a partial wake
 * lock. On a match the values are converted to the preferred units and copied as "%mt" string
 * variables into the result extras.
 */
package com.zenrotro.meteotask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.core.MeteoDatabaseHelper;
import com.zenrotro.meteotask.core.MeteoReading;
import com.zenrotro.meteotask.core.MeteoTask;
import com.zenrotro.meteotask.core.WeatherInfo;
import com.zenrotro.meteotask.core.WeatherSnapshot;
import com.zenrotro.meteotask.services.UpdateService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import locale.LocaleSupport;

import weather.request.ForecastPeriod;
import weather.request.WeatherCondition;

public class WeatherQueryTask implements Runnable {
  /**
   * run sets result code 16 only when every check passes and 17 on the other handled outcomes, and
   * calls finish after setting it.
   */
  private BroadcastReceiver.PendingResult pendingResult;
  private Intent intent;
  private Context context;
  /**
   * A reading whose condition is not in this list yields code 17; matching relies on
   * WeatherCondition equality through contains.
   */
  private ArrayList<WeatherCondition> conditions;
  /**
   * Receives the result variables through LocaleSupport.putResultExtras when the request carries a
   * plugin bundle.
   */
  private Bundle extras;
  private int queryType;
  private PowerManager.WakeLock wakeLock;

  /**
   * Each Callable wraps one database read so it can run on the executor and be bounded by
   * Future.get's timeout. The three differ only in which MeteoDatabaseHelper read they call and
   * whether a forecast time is derived from the period through UpdateService.getForecastTime.
   */
  private class CurrentConditionsCall implements Callable<MeteoReading> {
    private SQLiteDatabase database;
    private MeteoDatabaseHelper core;
    public CurrentConditionsCall(MeteoDatabaseHelper core, SQLiteDatabase database) {
      this.core = core;
      this.database = database;
    }
    @Override
    public MeteoReading call() {
      return core.readCurrent(database);
    }
  }

  private class IntervalForecastCall implements Callable<WeatherInfo> {
    private MeteoDatabaseHelper core;
    private SQLiteDatabase database;
    private ForecastPeriod period;
    public IntervalForecastCall(MeteoDatabaseHelper core, SQLiteDatabase database,
                        ForecastPeriod period) {
      this.core = core;
      this.period = period;
      this.database = database;
    }
    @Override
    public WeatherInfo call() {
      return core.readHourly(database, UpdateService.getForecastTime(period));
    }
  }

  private class DailyForecastCall implements Callable<WeatherSnapshot> {
    private MeteoDatabaseHelper core;
    private SQLiteDatabase database;
    private ForecastPeriod period;
    public DailyForecastCall(MeteoDatabaseHelper core, SQLiteDatabase database,
                        ForecastPeriod period) {
      this.core = core;
      this.period = period;
      this.database = database;
    }
    @Override
    public WeatherSnapshot call() {
      return core.readDaily(database, UpdateService.getForecastTime(period));
    }
  }

  /**
   * Only stores the arguments and creates the wake lock; nothing is acquired or read until run.
   */
  WeatherQueryTask(Context context, BroadcastReceiver.PendingResult pendingResult,
                   Bundle extras, Intent intent,
                   ArrayList<WeatherCondition> myConditions,
                   int queryType) {
    this.pendingResult = pendingResult;
    this.intent = intent;
    this.extras = extras;
    this.conditions = myConditions;
    this.context = context;
    this.queryType = queryType;
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AyncQuery");
    // Without reference counting, the single release in run's finally undoes the acquire.
    wakeLock.setReferenceCounted(false);
  }

  @Override
  public void run() {
    ExecutorService es = Executors.newSingleThreadExecutor();
    MeteoDatabaseHelper dbHelper = MeteoTask.from(context.
            getApplicationContext()).getComponent();
    Bundle result = new Bundle();
    SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(context);
    SQLiteDatabase database = dbHelper.tryReadableDatabase();
    // With no readable database a retry is scheduled and the query is answered with code 17 before
    // the wake lock is taken.
    if (database == null) {
      // Reschedule the attempt
      AlarmCheckReceiver.scheduleRetry(context);
      pendingResult.setResultCode(17);
      pendingResult.finish();
      return;
    }
    // Taken only after the database check; the finally block releases it, closes the helper and
    // stops the executor on every return from inside the try.
    wakeLock.acquire();
    try {
      // 99999 selects the current conditions instead of a forecast period
      if (queryType == 99999) {
        Future<MeteoReading> f = es.submit(new CurrentConditionsCall(dbHelper, database));
        // Waits at most 8 seconds; a timeout, an interruption or an exception thrown by the read
        // goes to the catch, which answers 17.
        MeteoReading mr = f.get(8, TimeUnit.SECONDS);
        // A null reading answers 17; otherwise the type must be set, non-null and among the
        // conditions, in that order, before any variable is written.
        if (mr != null) {
          // Check the condition
          if (!mr.isTypeSet()) {
            pendingResult.setResultCode(17);
            pendingResult.finish();
            return;
          }
          String textType;
          WeatherCondition wc = mr.getWeatherType();
          if (wc == null) {
            pendingResult.setResultCode(17);
            pendingResult.finish();
            return;
          }
          if (!conditions.contains(wc)) {
            pendingResult.setResultCode(17);
            pendingResult.finish();
            return;
          }
          textType = context.getString(WeatherCondition.getStringRes(wc));
          result.putString("%mtcondition", textType);
          // A "unit" value of "0", or no value at all, keeps metric; any other value converts the
          // reading to imperial in place before its values are formatted as strings.
          if (!preferences.getString("unit", "0").equals("0")) mr.toImperial();
          else mr.toMetric();
          // Build the result
          if (mr.hasTimeUpdated()) result.putString("%mttime", mr.getTimeUpdated().toString());
          // Each variable is added only when the reading has that value, so missing fields are
          // left out of the bundle.
          if (mr.hasSunrise()) result.putString("%mtsunrise", mr.getSunrise().toString());
          if (mr.hasSunset()) result.putString("%mtsunset", mr.getSunset().toString());
          if (mr.hasTemperature()) result.putString("%mttemp", mr.getTemperature().toString());
          if (mr.hasHumidity()) result.putString("%mthumidity", mr.getHumidity().toString());
          if (mr.hasTemperatureMin()) result.putString("%mttempmin", mr.getTemperatureMin().toString());
          if (mr.hasTemperatureMax()) result.putString("%mttempmax", mr.getTemperatureMax().toString());
          if (mr.hasPressure()) result.putString("%mtpressure", mr.getPressure().toString());
          if (mr.hasWindSpeed()) result.putString("%mtwindspeed", mr.getWindSpeed().toString());
          if (mr.hasWindDirection()) result.putString("%mtwinddir", mr.getWindDirection().toString());
          if (mr.hasCloudiness()) result.putString("%mtcloudness", mr.getCloudiness().toString());
          if (mr.hasRain1h()) result.putString("%mtrain1h", mr.getRain1h().toString());
          if (mr.hasRain3h()) result.putString("%mtrain3h", mr.getRain3h().toString());
          if (mr.hasSnow1h()) result.putString("%mtsnow1h", mr.getSnow1h().toString());
          if (mr.hasSnow3h()) result.putString("%mtsnow3h", mr.getSnow3h().toString());
          if (mr.hasIconName()) result.putString("%mticon", mr.getIconUri().toString());
          if (mr.hasCoordinates()) {
              result.putString("%mtlat", mr.getLatitude().toString());
              result.putString("%mtlon", mr.getLongitude().toString());
          }
          // Variables are attached only when the incoming intent's extras pass the plugin bundle
          // check; the result code is set either way.
          if (LocaleSupport.BundleValidator.isPluginBundle(intent.getExtras())) {
            LocaleSupport.putResultExtras(extras, result);
          }
          // Finish the task
          pendingResult.setResultCode(16);
        } else pendingResult.setResultCode(17);
        // Reached after both the matched and the null-reading outcomes; the return still runs the
        // finally cleanup.
        pendingResult.finish();
        return;
      }
      ForecastPeriod fp = ForecastPeriod.fromCode(queryType);
      // Example: a code that ForecastPeriod.fromCode does not recognise becomes THREE_HOURS and so
      // takes the hourly path after the switch.
      if (fp == null) fp = ForecastPeriod.THREE_HOURS;
      String textType;
      WeatherCondition wc;
      // The default label comes first but covers only periods other than the three named at the
      // end, which read a daily snapshot and return inside this case. SIX_HOURS, TWELVE_HOURS and
      // THREE_HOURS have empty labels, so they leave the switch and continue with the hourly read
      // below it.
      switch (fp) {
      default:
          Future<WeatherSnapshot> f = es.submit(new DailyForecastCall(dbHelper, database, fp));
          WeatherSnapshot ws = f.get(8, TimeUnit.SECONDS);
          if (ws != null) {
            // Check the condition
            if (!ws.isConditionSet()) {
              pendingResult.setResultCode(17);
              pendingResult.finish();
              return;
            }
            wc = ws.getCondition();
            if (wc == null) {
              pendingResult.setResultCode(17);
              pendingResult.finish();
              return;
            }
            if (!conditions.contains(wc)) {
              pendingResult.setResultCode(17);
              pendingResult.finish();
              return;
            }
            textType = context.getString(WeatherCondition.getStringRes(wc));
            result.putString("%mtcondition", textType);
            if (!preferences.getString("unit", "0").equals("0")) ws.toImperial();
            else ws.toMetric();
            // Build the result
            if (ws.hasHumidity()) result.putString("%mthumidity", ws.getHumidity().toString());
            // For a daily snapshot no %mttemp, time, sun or precipitation variables are written,
            // unlike the current-conditions path.
            if (ws.hasTemperatureMin()) result.putString("%mttempmin", ws.getTemperatureMin().toString());
            if (ws.hasTemperatureMax()) result.putString("%mttempmax", ws.getTemperatureMax().toString());
            if (ws.hasPressure()) result.putString("%mtpressure", ws.getPressure().toString());
            if (ws.hasWindSpeed()) result.putString("%mtwindspeed", ws.getWindSpeed().toString());
            if (ws.hasWindDirection()) result.putString("%mtwinddir", ws.getWindDirection().toString());
            if (ws.hasIconName()) result.putString("%mticon", ws.getIconUri().toString());
            if (ws.hasCoordinates()) {
                result.putString("%mtlat", ws.getLatitude().toString());
                result.putString("%mtlon", ws.getLongitude().toString());
            }
            if (ws.hasCloudiness()) result.putString("%mtcloudness", ws.getCloudiness().toString());
            if (LocaleSupport.BundleValidator.isPluginBundle(intent.getExtras())) {
              LocaleSupport.putResultExtras(extras, result);
            }
            // Finish the task
            pendingResult.setResultCode(16);
          } else pendingResult.setResultCode(17);
          pendingResult.finish();
          return;
      case SIX_HOURS:
      case TWELVE_HOURS:
      case THREE_HOURS:
      }
      // Hourly read for the three interval periods, under the same 8-second limit and the same
      // match checks as the other paths.
      Future<WeatherInfo> fwi = es.submit(new IntervalForecastCall(dbHelper, database, fp));
      WeatherInfo mr = fwi.get(8, TimeUnit.SECONDS);
      if (mr != null) {
        // Check the condition
        if (!mr.isConditionSet()) {
          pendingResult.setResultCode(17);
          pendingResult.finish();
          return;
        }
        wc = mr.getCondition();
        if (wc == null) {
          pendingResult.setResultCode(17);
          pendingResult.finish();
          return;
        }
        if (!conditions.contains(wc)) {
          pendingResult.setResultCode(17);
          pendingResult.finish();
          return;
        }
        textType = context.getString(WeatherCondition.getStringRes(wc));
        result.putString("%mtcondition", textType);
        // Same unit rule as the other paths: only a "unit" of "0" or no value keeps metric.
        if (!preferences.getString("unit", "0").equals("0")) mr.toImperial();
        else {
          mr.toMetric();
        }
        // Build the result
        if (mr.hasTemperature()) result.putString("%mttemp", mr.getTemperature().toString());
        if (mr.hasHumidity()) result.putString("%mthumidity", mr.getHumidity().toString());
        if (mr.hasMinTemp()) result.putString("%mttempmin", mr.getMinTemp().toString());
        if (mr.hasMaxTemp()) result.putString("%mttempmax", mr.getMaxTemp().toString());
        if (mr.hasPressure()) result.putString("%mtpressure", mr.getPressure().toString());
        if (mr.hasWindSpeed()) result.putString("%mtwindspeed", mr.getWindSpeed().toString());
        if (mr.hasWindDirection()) result.putString("%mtwinddir", mr.getWindDirection().toString());
        if (mr.hasIconName()) result.putString("%mticon", mr.getIconUri().toString());
        if (mr.hasCoordinates()) {
            result.putString("%mtlat", mr.getLatitude().toString());
            result.putString("%mtlon", mr.getLongitude().toString());
        }
        if (mr.hasCloudiness()) result.putString("%mtcloudness", mr.getCloudiness().toString());
        if (LocaleSupport.BundleValidator.isPluginBundle(intent.getExtras())) {
          LocaleSupport.putResultExtras(extras, result);
        }
        // Finish the task
        pendingResult.setResultCode(16);
      } else pendingResult.setResultCode(17);
      pendingResult.finish();
      return;
    } catch (InterruptedException | TimeoutException | ExecutionException e) {
      pendingResult.setResultCode(17);
      pendingResult.finish();
    }
    finally {
      // Close the database
      dbHelper.close();
      // Attempt to interrupt an eventually running call
      es.shutdownNow();
      // shutdownNow above interrupts a read still running after a timeout, and the lock is
      // released only after the database is closed.
      wakeLock.release();
    }
  }

}
