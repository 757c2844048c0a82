/*
 * Keeps one wake-up alarm aimed at the next sunrise or sunset for the stored position, and re-arms
 * it each time it fires before sending a query broadcast. scheduleTwilightAlarm gets coordinates
 * from getStoredPosition, asks SunCalculator for the day's times, and retries six hours later when
 * the calculation fails or gives a past time. Because onReceive calls it again, one first call
 * keeps the chain going until no position is stored.
 */
package com.zenrotro.meteotask.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.ui.QueryNightActivity;

import common.DeviceState;

import weather.util.FlagUtils;
import weather.util.SunCalculator;

public class TwilightReceiver extends BroadcastReceiver {

  /**
   * Built once and reused by every onReceive; its extra carries the class name of
   * QueryNightActivity.
   */
  private static final Intent queryIntent =
          new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
          .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                  QueryNightActivity.class.getName());

  public static class Coordinates {
    public float longitude;
    public float latitude;
  }

  /**
   * An empty "position" preference selects the lastlon/lastlat pair, anything else the
   * poslon/poslat pair. Float.MAX_VALUE marks a value never stored, so if either coordinate of the
   * chosen pair is missing the result is null, never a half-filled Coordinates.
   */
  public static Coordinates getStoredPosition(Context context) {
    Coordinates cp = null;
    SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);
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

  /**
   * Request code 0 and an explicit intent to this class yield the same PendingIntent on every
   * call, so the cancel leaves at most one pending alarm. With no stored position the method
   * returns right after that cancel and no alarm remains.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public static void scheduleTwilightAlarm(Context context) {
    Intent intent = new Intent(context, TwilightReceiver.class);
    PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
            FlagUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    AlarmManager am = (AlarmManager) context.getSystemService(
            Context.ALARM_SERVICE);
    // Delete any previous alarm
    try {
      am.cancel(pIntent);
    } catch (Exception ignored) {}
    Coordinates cp =  getStoredPosition(context);
    if (cp == null) return;
    SunCalculator sc = new SunCalculator();
    final long now = System.currentTimeMillis();
    SunCalculator.SunTimes sunTimes = sc.getSunTimes(System.currentTimeMillis(),
            cp.latitude, cp.longitude);
    if (sunTimes == null) {
      // Something weird happened, simulate a sunTimes, schedule to try again 6 hours from now
      sunTimes = new SunCalculator.SunTimes();
      sunTimes.dayState = 0;
      // Example: with now at 10:00 and a failed calculation, both times become now plus 21,600,000
      // ms (16:00), and dayState 0 sends that value down the sunset branch.
      sunTimes.sunrise = sunTimes.sunset = now + 6 * 3600 * 1000;
    }
    if (sunTimes.dayState == 1) {
      // Example: dayState 1 at 22:00 with today's sunrise at 06:00 is in the past, so the times
      // are recomputed for 86,400,000 ms later and the next morning's sunrise is used.
      if (sunTimes.sunrise < now) {
        // Next sunrise is tomorrow
        sunTimes = sc.getSunTimes(System.currentTimeMillis() + 24 * 3600 * 1000,
                cp.latitude, cp.longitude);
        if (sunTimes == null || sunTimes.sunrise < now) {
          // Something wrong again. Force calling this in 6 hours from now
          sunTimes = new SunCalculator.SunTimes();
          sunTimes.dayState = 0;
          sunTimes.sunrise = sunTimes.sunset = now + 6 * 3600 * 1000;
        }
      }
      // Schedule an alarm for sunrise
      if (DeviceState.canScheduleExactAlarms(context)) {
        // Exact delivery while idle is used only when the device allows it; otherwise set lets the
        // system defer the wake-up.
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
          sunTimes = new SunCalculator.SunTimes();
          sunTimes.dayState = 0;
          sunTimes.sunrise = sunTimes.sunset = now + 6 * 3600 * 1000;
        }
      }
      // Schedule an alarm for sunset
      if (DeviceState.canScheduleExactAlarms(context)) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sunTimes.sunset,
                pIntent);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, sunTimes.sunset,
                pIntent);
      }
    }
  }

  /**
   * Rescheduling comes before the broadcast so the next alarm is armed whatever the broadcast
   * leads to.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Reschedule
    scheduleTwilightAlarm(context);
    // Send the query intent
    context.sendBroadcast(queryIntent);
  }

}
