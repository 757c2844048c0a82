/*
 * Rebuilds the app's alarms whenever this receiver gets a broadcast; the action is not checked. It
 * also queues location setup when no fixed position is stored and location is not turned off. Its
 * two static methods schedule the AlarmUpdateReceiver broadcast that the other receivers rely on.
 * scheduleAutoUpdate counts a fresh interval from now, or cancels everything for a negative value.
 * scheduleAutoUpdateFromLast aligns the next run to the last update time. Both pick a repeating or
 * a one-shot idle-allowed alarm from DeviceState and record the choice in repeat_alarm for
 * AlarmUpdateReceiver.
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

import com.zenrotro.meteotask.services.LocationService;
import com.zenrotro.meteotask.services.ScheduledService;

import java.util.Calendar;

import weather.util.FlagUtils;

import common.DeviceState;

public class BootReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleAutoUpdate(Context context, int hours) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Request code 0 and the same component intent as in scheduleAutoUpdateFromLast give one
        // shared PendingIntent. Each call therefore replaces the previous update alarm, and
        // am.cancel here removes it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmUpdateReceiver.class),
                FlagUtils.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A negative value means auto update is off, so both the alarm and any queued
        // ScheduledService job are cancelled. Zero passes this check and schedules an alarm for
        // now.
        if (hours < 0) {
            am.cancel(pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ScheduledService.cancelScheduled(context);

            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR, hours);

        if (!DeviceState.isDirectUpdateAllowed(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefs.edit().putBoolean("repeat_alarm", true).apply();
            }
            // Set a repeating alarm
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    hours * 60 * 60 * 1000, pi);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefs.edit().putBoolean("repeat_alarm", false).apply();
            }
            // Set a one-shot alarm using setAndAllowWhileIdle
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleAutoUpdateFromLast(Context context, int hours, long updateTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent i = new Intent(context, AlarmUpdateReceiver.class);
        long interval = AlarmManager.INTERVAL_HOUR * hours;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                FlagUtils.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // offset is how long ago the last update ran. With a 3-hour interval, an update 1 hour ago
        // sets the next alarm in 2 hours, and one 4 hours ago is overdue, so the alarm fires in 1
        // minute. A missing time (-1), a future time, or an offset exactly equal to the interval
        // falls through to a full 3 hours from now.
        long offset = calendar.getTimeInMillis() - updateTime;
        if (updateTime > 0 &&
                offset > 0 && offset > interval) {
            // Was too long ago, set the repeating alarm to one minute alarm (or so)
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MINUTE, 1);
        } else if (updateTime > 0 &&
                    offset > 0 && offset < interval)
            calendar.setTimeInMillis(calendar.getTimeInMillis() + (interval - offset));
        else
            // Set the first alarm x hours from now
            calendar.add(Calendar.HOUR, hours);

        // repeat_alarm is written only on M and later, the same versions on which
        // AlarmUpdateReceiver reads it.
        if (!DeviceState.isDirectUpdateAllowed(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefs.edit().putBoolean("repeat_alarm", true).apply();
            }
            // Set a repeating alarm
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    interval, pi);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefs.edit().putBoolean("repeat_alarm", false).apply();
            }
            // Set a one-shot alarm using setAndAllowWhileIdle
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing lastupdatetime (-1) schedules the first update a full interval from now; no
        // update alarm is set while auto update is turned off.
        if (prefs.getBoolean("update_enabled", true))
            scheduleAutoUpdateFromLast(context,
                    prefs.getInt("auto_update", 3),
                    prefs.getLong("lastupdatetime",-1));
        // The check, twilight and update alarms are armed even when auto update is off, and the
        // update receiver component is switched on.
        AlarmCheckReceiver.scheduleCheck(context);
        TwilightReceiver.scheduleTwilightAlarm(context);
        AlarmUpdateReceiver.setReceiverEnabled(context, true);

        // An empty position means no fixed location is set. Location setup is then queued unless
        // nolocation turns location off.
        String pos = prefs.getString("position", "");
        if (pos.equals("") && !prefs.getBoolean("nolocation", false)) {
            LocationService.enqueueSetup(context, true);
        }
    }
}
