/*
 * Receives the auto-update alarm and starts a weather update. On Android M and later, if
 * DeviceState disallows a direct update, the update goes as a ScheduledService job with the
 * notification and invalidate extras off; otherwise UpdateService is started directly. On M and
 * later each delivery re-arms the one-shot alarm, unless repeat_alarm records that BootReceiver
 * set a repeating one. setReceiverEnabled toggles this manifest component on or off.
 */
package com.zenrotro.meteotask.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.services.ScheduledService;
import com.zenrotro.meteotask.services.UpdateService;

import common.DeviceState;

public class AlarmUpdateReceiver extends BroadcastReceiver {
    public static void setReceiverEnabled(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context, AlarmUpdateReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP changes the component state without stopping the running process.
        pm.setComponentEnabledSetting(receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Does the same update dispatch as onReceive but never re-arms an alarm. Callers such as the
     * manual update in FireReceiver schedule the alarm themselves first.
     */
    public static void startUpdate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!DeviceState.isDirectUpdateAllowed(context)) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("com.zenrotro.meteotask.services.extra.NOTIF", false);
                bundle.putBoolean("com.zenrotro.meteotask.services.extra.INVALIDATE", false);
                ScheduledService.schedule(context, bundle);
            } else
                context.startService(UpdateService.createUpdateIntent(context, false, false));
        } else {
            // Legacy update
            context.startService(UpdateService.createUpdateIntent(context, false, false));
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A true repeat_alarm means a repeating alarm is already firing, and scheduling again
            // would reset it. The interval falls back to 3 hours when auto_update is unset.
            if (!pref.getBoolean("repeat_alarm", false)) {
                // Schedule the next alarm
                BootReceiver.scheduleAutoUpdate(context,
                        pref.getInt("auto_update", 3));
            }

            if (!DeviceState.isDirectUpdateAllowed(context)) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("com.zenrotro.meteotask.services.extra.NOTIF", false);
                bundle.putBoolean("com.zenrotro.meteotask.services.extra.INVALIDATE", false);
                ScheduledService.schedule(context, bundle);
            } else
                context.startService(UpdateService.createUpdateIntent(context, false, false));
        } else {
            context.startService(UpdateService.createUpdateIntent(context, false, false));
        }
    }
}
