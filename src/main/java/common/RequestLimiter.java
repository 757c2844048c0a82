package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Lets one manual update request through per interval.
 */
public final class RequestLimiter {
    /** The weather service asks not to be polled more than once in 10 minutes. */
    public static final long REQUEST_INTERVAL_MILLIS = 10 * 60 * 1000L;

    /**
     * Records an allowed request; a refused one changes nothing.
     */
    public static synchronized boolean isRequestAllowed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("last_manual_request", 0L) < REQUEST_INTERVAL_MILLIS) return false;
        prefs.edit().putLong("last_manual_request", now).apply();
        return true;
    }
}
