package com.zenrotro.meteotask.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires at each scheduled sunrise or sunset. It sets up the next alarm, then asks the host to
 * re-query the condition edited by QueryNightActivity.
 */
public class TwilightReceiver extends BroadcastReceiver {

  /**
   * Built once and reused for every broadcast. The ACTIVITY extra names the condition editor the
   * host should re-query.
   */
  private static final android.content.Intent queryIntent =
          new android.content.Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
          .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                  com.zenrotro.meteotask.ui.QueryNightActivity.class.getName());

  public static class Coordinates {
    public float longitude;
    public float latitude;
  }

  /**
   * A non-empty "position" selects the saved coordinates; otherwise the last known ones are used.
   * Float.MAX_VALUE marks a coordinate never stored, so a missing latitude or longitude gives
   * null.
   */
  public static Coordinates getStoredPosition(android.content.Context context) {
    Coordinates cp = null;
    android.content.SharedPreferences preferences =
            android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    float lon, lat;
    if (preferences.getString("position", "").equals("")) {
      lon = preferences.getFloat("lastlon", Float.MAX_VALUE);
      lat = preferences.getFloat("lastlat", Float.MAX_VALUE);
      if (lat == Float.MAX_VALUE || lon == Float.MAX_VALUE) return null;
    } else {
      lon = preferences.getFloat("poslon", Float.MAX_VALUE);
      lat = preferences.getFloat("poslat", Float.MAX_VALUE);
      if (lat == Float.MAX_VALUE || lon == Float.MAX_VALUE) return cp;
    }
    cp = new Coordinates();
    cp.latitude = lat;
    cp.longitude = lon;
    return cp;
  }

  @android.annotation.TargetApi(23)
  public static void scheduleTwilightAlarm(android.content.Context context) {
    android.content.Intent intent = new android.content.Intent(context, TwilightReceiver.class);
    // Request code 0 and the same explicit intent give the same PendingIntent on every call. So
    // the cancel below removes the previous alarm, and at most one is pending.
    android.app.PendingIntent pIntent = android.app.PendingIntent.getBroadcast(context, 0, intent,
            weather.util.FlagUtils.withImmutableFlag(android.app.PendingIntent.FLAG_UPDATE_CURRENT));
    android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(
            android.content.Context.ALARM_SERVICE);
    // Delete any previous alarm
    try {
      am.cancel(pIntent);
    } catch (Exception ignored) {}
    Coordinates cp =  getStoredPosition(context);
    // With no stored position, no alarm is set after the cancel, so the chain stops until this is
    // called again.
    if (cp == null) return;
    weather.util.SunCalculator sc = new weather.util.SunCalculator();
    final long now = System.currentTimeMillis();
    weather.util.SunCalculator.SunTimes sunTimes = sc.getSunTimes(System.currentTimeMillis(),
            cp.latitude, cp.longitude);
    if (sunTimes == null) {
      // Something weird happened, simulate a sunTimes, schedule to try again 6 hours from now
      sunTimes = new weather.util.SunCalculator.SunTimes();
      sunTimes.dayState = 0;
      // dayState 0 sends this through the sunset branch, giving one alarm 21,600,000 ms (6 h) from
      // now.
      sunTimes.sunrise = sunTimes.sunset = now + 6 * 3600 * 1000;
    }
    // dayState 1 schedules the next sunrise; any other value schedules the next sunset.
    if (sunTimes.dayState == 1) {
      if (sunTimes.sunrise < now) {
        // Next sunrise is tomorrow
        sunTimes = sc.getSunTimes(System.currentTimeMillis() + 24 * 3600 * 1000,
                cp.latitude, cp.longitude);
        if (sunTimes == null || sunTimes.sunrise < now) {
          // Something wrong again. Force calling this in 6 hours from now
          sunTimes = new weather.util.SunCalculator.SunTimes();
          sunTimes.dayState = 0;
          sunTimes.sunrise = sunTimes.sunset = now + 6 * 3600 * 1000;
        }
      }
      // Schedule an alarm for sunrise
      if (common.DeviceState.canScheduleExactAlarms(context)) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sunTimes.sunrise,
                pIntent);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, sunTimes.sunrise,
                pIntent);
      }
    } else {
      if (sunTimes.sunset < now) {
        // Next sunset is tomorrow
        sunTimes = sc.getSunTimes(System.currentTimeMillis() + 24 * 3600 * 1000,
                cp.latitude, cp.longitude);
        if (sunTimes == null || sunTimes.sunset < now) {
          // Something wrong again. Force calling this in 6 hours from now
          sunTimes = new weather.util.SunCalculator.SunTimes();
          sunTimes.dayState = 0;
          sunTimes.sunrise = sunTimes.sunset = now + 6 * 3600 * 1000;
        }
      }
      // Schedule an alarm for sunset
      if (common.DeviceState.canScheduleExactAlarms(context)) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sunTimes.sunset,
                pIntent);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, sunTimes.sunset,
                pIntent);
      }
    }
  }

  /**
   * Each alarm is one-shot, so every delivery must schedule the next one to keep the chain going.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Reschedule
    scheduleTwilightAlarm(context);
    // Send the query intent
    context.sendBroadcast(queryIntent);
  }

}
