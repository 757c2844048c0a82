package common;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class DeviceState {
    /**
     * Whether an alarm may start UpdateService itself: only an app that the system exempts from
     * battery optimizations may start a service from the background, and only from API 23, where
     * setAndAllowWhileIdle exists. Otherwise the update goes to ScheduledService's job.
     */
    public static boolean isDirectUpdateAllowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Whether setExactAndAllowWhileIdle may be used: it exists from API 23, and from API 31 the
     * system's exact-alarm permission must be granted.
     */
    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }
}
