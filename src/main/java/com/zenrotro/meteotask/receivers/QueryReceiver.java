/*
 * Answers the host app's condition queries with result code 16 for satisfied and 17 for
 * unsatisfied. A weather query hands a parsed condition list and a duration to WeatherQueryTask on
 * a new thread, and the task answers through the pending result from goAsync. A night query
 * compares the current sun state at the fixed or last known position with the saved STATE. A
 * data-refreshed query is always satisfied.
 */
package com.zenrotro.meteotask.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import common.PluginReceiver;

import weather.request.LocaleBundle;
import weather.request.OperationType;
import weather.request.WeatherCondition;

import weather.util.SunCalculator;

public class QueryReceiver extends PluginReceiver {
    public QueryReceiver() {
        super(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(action)) {
            // Condition unsatisfied
            setResultCode(17);
            return;
        }

        LocaleBundle.scrubIntent(intent);

        Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        LocaleBundle.scrubBundle(extras);

        if (!ConditionValidator.isBundleValid(extras))
            return;

        OperationType operationType = OperationType.values()[extras.getInt("com.zenrotro.meteotask.extra.OPERATION",
                OperationType.QUERY_WEATHER.ordinal())];
        switch (operationType) {
            case QUERY_WEATHER:
                ArrayList<String> list = extras.getStringArrayList("com.zenrotro.meteotask.extra.CONDITIONS");
                if (list == null) {
                    setResultCode(17);
                    return;
                }

                ArrayList<WeatherCondition> cl = new ArrayList<WeatherCondition>();
                for (String s : list) {
                    // Conditions are stored as numeric strings and mapped back to WeatherCondition
                    // values in their original order.
                    cl.add(WeatherCondition.fromCode(Integer.parseInt(s)));
                }

                int duration = extras.getInt("com.zenrotro.meteotask.extra.TIME");
                // getResultExtras(true) creates an empty bundle when none exists, so the task
                // always gets a non-null bundle to add to.
                Bundle passOn = getResultExtras(true);

                // goAsync must be called here, inside onReceive. The PendingResult it returns is
                // handed to the task.
                new Thread(new WeatherQueryTask(context, goAsync(), passOn, intent, cl, duration)).start();

                break;
            case QUERY_NIGHT:
                int v = extras.getInt("com.zenrotro.meteotask.extra.STATE");
                SunCalculator s = new SunCalculator();
                float lon;
                float lat;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // An empty position means no fixed location, so the last location saved by
                // LocationReceiver is used; otherwise the fixed poslon and poslat are used.
                // Float.MAX_VALUE marks a missing coordinate and leaves the condition unsatisfied.
                String pos = prefs.getString("position", "");
                if (pos.equals("")) {
                    lon = prefs.getFloat("lastlon", Float.MAX_VALUE);
                    lat = prefs.getFloat("lastlat", Float.MAX_VALUE);
                    if (lat == Float.MAX_VALUE || lon == Float.MAX_VALUE) {
                        setResultCode(17);
                        return;
                    }
                } else {
                    lon = prefs.getFloat("poslon", Float.MAX_VALUE);
                    lat = prefs.getFloat("poslat", Float.MAX_VALUE);
                    if (lat == Float.MAX_VALUE || lon == Float.MAX_VALUE) {
                        setResultCode(17);
                        return;
                    }
                }

                SunCalculator.SunTimes times = s.getSunTimes(System.currentTimeMillis(), lat, lon);
                // Satisfied only when the current dayState equals the stored STATE; no times (null)
                // leave it unsatisfied.
                if (times != null && v == times.dayState)
                    // Condition satisfied
                    setResultCode(16);
                else
                    setResultCode(17);

                break;
            case WEATHER_DATA_REFRESHED:
                setResultCode(16);
                break;
        }
    }
}
