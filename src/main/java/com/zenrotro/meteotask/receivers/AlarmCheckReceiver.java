package com.zenrotro.meteotask.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrotro.meteotask.ui.QueryWeatherActivity;

import java.util.Calendar;

import weather.util.FlagUtils;

/**
 * Periodically re-broadcasts the Locale REQUEST_QUERY for QueryWeatherActivity, so the host app
 * re-evaluates its conditions.
 */
public class AlarmCheckReceiver extends BroadcastReceiver {
    private static final Intent queryIntent =
            new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").
                    putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryWeatherActivity.class.getName());

    private static final String ACTION_RETRY = "com.zenrotro.meteotask.action.RETRY_CHECK";

    /**
     * Request code 1 marks a pending retry and keeps it distinct from the regular check, which
     * uses request code 0; its action tells onReceive that the retry fired. With create=false,
     * FLAG_NO_CREATE returns null when no retry is pending.
     */
    private static PendingIntent buildPendingIntent(Context context, boolean create) {
        Intent i = new Intent(context, AlarmCheckReceiver.class).setAction(ACTION_RETRY);
        if (create) return PendingIntent.getBroadcast(context, 1, i, FlagUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        else return PendingIntent.getBroadcast(context, 1, i, FlagUtils.withImmutableFlag(PendingIntent.FLAG_NO_CREATE));
    }

    public static void scheduleCheck(Context context) {
        // Below API 23 a repeating alarm is used. From API 23 a one-shot idle-allowed alarm is
        // used, and onReceive re-arms it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            scheduleRepeating(context);
        else scheduleExact(context);
    }

    private static void scheduleRepeating(Context context) {
        PendingIntent iCheck = PendingIntent.getBroadcast(context, 0,new Intent(context, AlarmCheckReceiver.class),
                FlagUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager aMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Perform check every 3 hours
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR, 3);
        aMan.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR * 3, iCheck);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void scheduleExact(Context context) {
        PendingIntent iCheck = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmCheckReceiver.class),
                FlagUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager aMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Perform check in 3 hours
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR, 3);
        aMan.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), iCheck);
    }

    public static void scheduleRetry(Context context) {
        // If a retry is already pending, repeated calls keep the existing one instead of pushing
        // it later.
        if (buildPendingIntent(context, false) != null) return;
        PendingIntent iCheck = buildPendingIntent(context, true);
        AlarmManager aMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedule a retry in a few minutes
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Retries after 2 minutes below API 23, after 16 minutes otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            calendar.add(Calendar.MINUTE, 2);
            aMan.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), iCheck);
        } else {
            calendar.add(Calendar.MINUTE, 16);
            aMan.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), iCheck);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A delivery with the retry action is the retry. Cancelling its intent clears the marker
        // so the next scheduleRetry() can set a new one. Otherwise this is the regular check, and
        // the one-shot alarm must be re-armed; a pending retry stays.
        PendingIntent iCheck = buildPendingIntent(context, false);
        if (iCheck !=  null && ACTION_RETRY.equals(intent.getAction())) {
            iCheck.cancel();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Schedule another exact alarm in 3 hours
                scheduleExact(context);
            }
        }

        context.sendBroadcast(queryIntent);
    }
}
