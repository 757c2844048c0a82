package com.zenrotro.meteotask.receivers;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Runs off the receiver's thread and reports through pendingResult. Every path must call finish
 * exactly once. Result code 16 is set only after the condition matched; every other outcome sets
 * 17.
 */
public class WeatherQueryTask implements Runnable {
  private android.content.BroadcastReceiver.PendingResult pendingResult;
  private android.content.Intent intent;
  private android.content.Context context;
  private java.util.ArrayList<weather.request.WeatherCondition> conditions;
  private android.os.Bundle extras;
  private int queryType;
  private android.os.PowerManager.WakeLock wakeLock;

  /**
   * Each database read is wrapped in a Callable so run() can bound it with an 8-second Future.get.
   */
  private class CurrentConditionsCall implements Callable<com.zenrotro.meteotask.core.MeteoReading> {
    private SQLiteDatabase database;
    private com.zenrotro.meteotask.core.MeteoDatabaseHelper core;
    public CurrentConditionsCall(com.zenrotro.meteotask.core.MeteoDatabaseHelper core, SQLiteDatabase database) {
      this.core = core;
      this.database = database;
    }
    @Override
    public com.zenrotro.meteotask.core.MeteoReading call() {
      return core.readCurrent(database);
    }
  }

  private class IntervalForecastCall implements Callable<com.zenrotro.meteotask.core.WeatherInfo> {
    private com.zenrotro.meteotask.core.MeteoDatabaseHelper core;
    private SQLiteDatabase database;
    private weather.request.ForecastPeriod period;
    public IntervalForecastCall(com.zenrotro.meteotask.core.MeteoDatabaseHelper core, SQLiteDatabase database,
                        weather.request.ForecastPeriod period) {
      this.core = core;
      this.period = period;
      this.database = database;
    }
    @Override
    public com.zenrotro.meteotask.core.WeatherInfo call() {
      return core.readHourly(database, com.zenrotro.meteotask.services.UpdateService.getForecastTime(period));
    }
  }

  private class DailyForecastCall implements Callable<com.zenrotro.meteotask.core.WeatherSnapshot> {
    private com.zenrotro.meteotask.core.MeteoDatabaseHelper core;
    private SQLiteDatabase database;
    private weather.request.ForecastPeriod period;
    public DailyForecastCall(com.zenrotro.meteotask.core.MeteoDatabaseHelper core, SQLiteDatabase database,
                        weather.request.ForecastPeriod period) {
      this.core = core;
      this.period = period;
      this.database = database;
    }
    @Override
    public com.zenrotro.meteotask.core.WeatherSnapshot call() {
      return core.readDaily(database, com.zenrotro.meteotask.services.UpdateService.getForecastTime(period));
    }
  }

  /**
   * Stores the receiver's PendingResult; run() must finish it.
   */
  WeatherQueryTask(android.content.Context context, android.content.BroadcastReceiver.PendingResult pendingResult,
                   android.os.Bundle extras, android.content.Intent intent,
                   java.util.ArrayList<weather.request.WeatherCondition> myConditions,
                   int queryType) {
    this.pendingResult = pendingResult;
    this.intent = intent;
    this.extras = extras;
    this.conditions = myConditions;
    this.context = context;
    this.queryType = queryType;
    android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "AyncQuery");
    // Not reference counted, so the single release in the finally block drops the lock.
    wakeLock.setReferenceCounted(false);
  }

  @Override
  public void run() {
    // One executor per run, shut down in the finally block.
    java.util.concurrent.ExecutorService es = java.util.concurrent.Executors.newSingleThreadExecutor();
    com.zenrotro.meteotask.core.MeteoDatabaseHelper dbHelper = com.zenrotro.meteotask.core.MeteoTask.from(context.
            getApplicationContext()).getComponent();
    android.os.Bundle result = new android.os.Bundle();
    android.content.SharedPreferences preferences = android.preference.PreferenceManager
            .getDefaultSharedPreferences(context);
    SQLiteDatabase database = dbHelper.tryReadableDatabase();
    // This return comes before the lock is acquired and before the try, so the finally block does
    // not run. The result is still finished here.
    if (database == null) {
      // Reschedule the attempt
      AlarmCheckReceiver.scheduleRetry(context);
      pendingResult.setResultCode(17);
      pendingResult.finish();
      return;
    }
    // Acquired just before the try, so the finally block always pairs it with one release.
    wakeLock.acquire();
    try {
      // 99999 selects the current conditions instead of a forecast period
      if (queryType == 99999) {
        Future<com.zenrotro.meteotask.core.MeteoReading> f = es.submit(new CurrentConditionsCall(dbHelper, database));
        // A read still running after 8 seconds throws TimeoutException. The catch block turns that
        // into code 17.
        com.zenrotro.meteotask.core.MeteoReading mr = f.get(8, java.util.concurrent.TimeUnit.SECONDS);
        if (mr != null) {
          // Check the condition
          if (!mr.isTypeSet()) {
            pendingResult.setResultCode(17);
            pendingResult.finish();
            return;
          }
          String textType;
          weather.request.WeatherCondition wc = mr.getWeatherType();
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
          textType = context.getString(weather.request.WeatherCondition.getStringRes(wc));
          result.putString("%mtcondition", textType);
          // A missing "unit" preference counts as "0" and takes the else branch.
          if (!preferences.getString("unit", "0").equals("0")) mr.toImperial();
          else mr.toMetric();
          // Build the result
          if (mr.hasTimeUpdated()) result.putString("%mttime", mr.getTimeUpdated().toString());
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
          // Values are copied into extras only when the incoming extras form a plugin bundle. The
          // result code is set either way.
          if (locale.LocaleSupport.BundleValidator.isPluginBundle(intent.getExtras())) {
            locale.LocaleSupport.putResultExtras(extras, result);
          }
          // Finish the task
          pendingResult.setResultCode(16);
        } else pendingResult.setResultCode(17);
        pendingResult.finish();
        return;
      }
      weather.request.ForecastPeriod fp = weather.request.ForecastPeriod.fromCode(queryType);
      // Unknown codes fall back to the three-hour interval forecast.
      if (fp == null) fp = weather.request.ForecastPeriod.THREE_HOURS;
      String textType;
      weather.request.WeatherCondition wc;
      // The default branch handles daily periods and always returns. The three interval labels
      // below have no statements, so for them control leaves the switch and reaches the interval
      // read after it.
      switch (fp) {
      default:
          Future<com.zenrotro.meteotask.core.WeatherSnapshot> f = es.submit(new DailyForecastCall(dbHelper, database, fp));
          com.zenrotro.meteotask.core.WeatherSnapshot ws = f.get(8, java.util.concurrent.TimeUnit.SECONDS);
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
            textType = context.getString(weather.request.WeatherCondition.getStringRes(wc));
            result.putString("%mtcondition", textType);
            if (!preferences.getString("unit", "0").equals("0")) ws.toImperial();
            else ws.toMetric();
            // Build the result
            if (ws.hasHumidity()) result.putString("%mthumidity", ws.getHumidity().toString());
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
            if (locale.LocaleSupport.BundleValidator.isPluginBundle(intent.getExtras())) {
              locale.LocaleSupport.putResultExtras(extras, result);
            }
            // Finish the task
            pendingResult.setResultCode(16);
          } else pendingResult.setResultCode(17);
          pendingResult.finish();
          return;
      // These empty labels keep SIX_HOURS, TWELVE_HOURS and THREE_HOURS out of the default branch.
      case SIX_HOURS:
      case TWELVE_HOURS:
      case THREE_HOURS:
      }
      // Only the three interval periods, and unknown codes mapped to THREE_HOURS, reach this
      // point.
      Future<com.zenrotro.meteotask.core.WeatherInfo> fwi = es.submit(new IntervalForecastCall(dbHelper, database, fp));
      com.zenrotro.meteotask.core.WeatherInfo mr = fwi.get(8, java.util.concurrent.TimeUnit.SECONDS);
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
        textType = context.getString(weather.request.WeatherCondition.getStringRes(wc));
        result.putString("%mtcondition", textType);
        // Unit handling follows the same "unit" rule as the other two paths.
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
        if (locale.LocaleSupport.BundleValidator.isPluginBundle(intent.getExtras())) {
          locale.LocaleSupport.putResultExtras(extras, result);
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
      // Also runs after the try's early returns, which have already called finish. shutdownNow
      // above interrupts a read still running after a timeout.
      wakeLock.release();
    }
  }

}
