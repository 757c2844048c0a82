/*
 * Carries out the plugin's actions when the host app fires a setting. The action, intent and
 * bundle are first checked and scrubbed, then the OPERATION extra picks a branch. Manual update is
 * rate-limited, reschedules the update alarm and starts an update. Auto update stores
 * update_enabled and then schedules or cancels the alarm. Get weather hands the request to
 * UpdateService, and get twilight computes sun times on a background thread. Both get branches
 * need an ordered broadcast, set a pending result code and deliver their values later through the
 * intent. Any exception inside the switch is swallowed.
 */
package com.zenrotro.meteotask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.services.UpdateService;

import locale.LocaleSupport;

import common.PluginReceiver;

import common.RequestLimiter;

import weather.request.ForecastPeriod;
import weather.request.ForecastType;
import weather.request.LocaleBundle;
import weather.request.OperationType;

import weather.util.SunCalculator;

public class FireReceiver extends PluginReceiver {
    public FireReceiver() {
        super(true);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action))
            return;

        LocaleBundle.scrubIntent(intent);

        final Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        LocaleBundle.scrubBundle(extras);

        if (!ConditionValidator.isBundleValid(extras))
            return;

        try {
            // An out-of-range ordinal throws ArrayIndexOutOfBoundsException, which the outer catch
            // swallows, so the broadcast ends without a reported result.
            OperationType operation = OperationType.values()[extras.getInt("com.zenrotro.meteotask.extra.OPERATION",
                    OperationType.GET_WEATHER.ordinal())];
            switch (operation) {
                case MANUAL_UPDATE: {
                    // On success the inner break skips the error below. When the limiter refuses,
                    // control reaches the error result instead.
                    if (RequestLimiter.isRequestAllowed(context)) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // A disabled auto update cancels the alarm rather than scheduling it, and
                        // the one-off update still starts.
                        if (prefs.getBoolean("update_enabled", true))
                            BootReceiver.scheduleAutoUpdateFromLast(context,
                                    prefs.getInt("auto_update", 3),
                                    prefs.getLong("lastupdatetime", -1));
                        else
                            BootReceiver.scheduleAutoUpdate(context, -1);
                        AlarmUpdateReceiver.startUpdate(context);
                        reportSuccess(true);
                        break;
                    }
                    Bundle errorVars = new Bundle();
                    // The message goes back to the host app as the %errmsg variable, with a
                    // failure flag.
                    errorVars.putString("%errmsg", context.getString(R.string.too_many_requests));
                    reportResult(intent, errorVars, false);
                    break;
                }
                case AUTO_UPDATE:
                    // A missing extra turns auto update on.
                    boolean autoUpdate = extras.getBoolean("com.zenrotro.meteotask.extra.AUTO_UPDATE", true);
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    pref.edit().putBoolean("update_enabled", autoUpdate).apply();

                    if (autoUpdate)
                        BootReceiver.scheduleAutoUpdateFromLast(context,
                                pref.getInt("auto_update", 3),
                                pref.getLong("lastupdatetime", -1));
                    else
                        // Unschedule update
                        BootReceiver.scheduleAutoUpdate(context, -1);

                    break;
                case GET_WEATHER:
                    // Result codes and the later reply need an ordered broadcast, so without one
                    // this branch does nothing.
                    if(!isOrderedBroadcast())
                        break;

                    // Set RESULT_PENDING
                    setResultCode(3);

                    // TEXT has no default, so a missing value reads as 0 and selects the first
                    // ForecastType.
                    final ForecastType type = ForecastType.values()[extras.getInt("com.zenrotro.meteotask.extra.TEXT")];
                    // -1 stands for a missing TIME extra, and UpdateService then gets a null
                    // period.
                    int period = extras.getInt("com.zenrotro.meteotask.extra.TIME", -1);

                    // Retrieve the weather
                    if (period != -1)
                        UpdateService.enqueueRetrieve(context, intent,
                                type, ForecastPeriod.fromCode(period));
                    else
                        UpdateService.enqueueRetrieve(context, intent,
                                type, null);

                    break;
                case GET_TWILIGHT:
                    if (!isOrderedBroadcast())
                        break;

                    final long time;
                    final double lat, lon;

                    try {
                        // TIME comes in seconds and is turned into milliseconds, so "60" becomes
                        // 60,000. A missing extra parses "" and throws, which leads to the FAILED
                        // code.
                        time = Long.parseLong(extras.getString("com.zenrotro.meteotask.extra.TIME", "")) * 1000L;
                        lat = Double.parseDouble(extras.getString("com.zenrotro.meteotask.extra.LAT", ""));
                        lon = Double.parseDouble(extras.getString("com.zenrotro.meteotask.extra.LON", ""));
                    } catch (NumberFormatException e) {
                        // Set the result code to FAILED
                        setResultCode(2);
                        break;
                    }

                    // Set RESULT_PENDING
                    setResultCode(3);

                    // goAsync keeps the broadcast open after onReceive returns. The res.finish()
                    // call at the end of the thread releases it.
                    final BroadcastReceiver.PendingResult res = goAsync();

                    // Calculate sun times
                    new Thread() {
                        @Override
                        public void run() {
                            // Run calculations in bg
                            SunCalculator suntimes = new SunCalculator();

                            SunCalculator.SunTimes result;
                            // TYPE 1 to 3 passes an explicit angle to computeSunTimes. 0 and any
                            // other value use getSunTimes instead.
                            int angle = extras.getInt("com.zenrotro.meteotask.extra.TYPE", 0);
                            switch (angle) {
                                case 1:
                                    // Civil
                                    result = suntimes.computeSunTimes(time, lat, lon, -0.10471976F);
                                    break;
                                case 2:
                                    // Nautical
                                    result = suntimes.computeSunTimes(time, lat, lon, -0.20943952F);
                                    break;
                                case 3:
                                    // Astro
                                    result = suntimes.computeSunTimes(time, lat, lon, -0.31415927F);
                                    break;
                                case 0:
                                default:
                                    result = suntimes.getSunTimes(time, lat, lon);
                            }

                            if (result != null) {
                                Bundle data = new Bundle();
                                // Times go back in seconds, mirroring the TIME input. %mtnight is
                                // "true" only when dayState is 1.
                                data.putString("%mtsunrise", Long.toString(result.sunrise / 1000L));
                                data.putString("%mtsunset", Long.toString(result.sunset / 1000L));
                                data.putString("%mtnight", result.dayState == 1 ?
                                        Boolean.TRUE.toString().toLowerCase() : Boolean.FALSE.toString().toLowerCase());

                                // Send RESULT_OK with results
                                LocaleSupport.ResultSender.sendResult(context, intent,
                                        -1,
                                        data);
                            } else {
                                // Something wrong happened
                                LocaleSupport.ResultSender.sendResult(context, intent,
                                        2,
                                        null);
                            }

                            res.finish();
                        }
                    }.start();

                    break;
            }
        } catch (Exception e) {
        }
    }
}
