package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import locale.LocaleSupport;

/**
 * Base of the receivers that answer the plug-in host: an action receiver answers -1 (ok) or 2
 * (failed), a condition receiver 16 (satisfied) or 17 (unsatisfied).
 */
public abstract class PluginReceiver extends BroadcastReceiver {
    private final boolean action;

    protected PluginReceiver(boolean action) {
        this.action = action;
    }

    /**
     * Starts a service that goes foreground through ForegroundNotifier: as a foreground service
     * where Android asks for that, from API 26 for an app that is not exempt from battery
     * optimizations (the same rule by which the notifier goes foreground).
     */
    public static void dispatch(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !pm.isIgnoringBatteryOptimizations(context.getPackageName()))
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    protected void reportSuccess(boolean success) {
        setResultCode(action ? (success ? -1 : 2) : (success ? 16 : 17));
    }

    /**
     * Answers with the result code and, where the host says it takes them, the variables.
     */
    protected void reportResult(Intent intent, Bundle variables, boolean success) {
        reportSuccess(success);
        if (LocaleSupport.hostTakesVariables(intent.getExtras(),
                action ? LocaleSupport.ACTION_VARIABLES : LocaleSupport.CONDITION_VARIABLES))
            LocaleSupport.putResultExtras(getResultExtras(true), variables);
    }
}
