/*
 * Reads the "provider" preference, turns it into a ProviderType, and builds a WeatherSync with the
 * caller's clear and notify flags. The second factory method does the same lookup but also hands a
 * cancellation check to the sync.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Factory class for sync operations
 *
 */
public class SyncFactory {
    /**
     * Constants are picked by ordinal from the stored preference, so their declaration order must
     * stay fixed.
     */
    public enum ProviderType {
        OPENWEATHERMAP,
        @Deprecated
        GOOGLE
    }

    public static SyncOperation createSync(final Context ctx, final boolean clearExisting,
                                            boolean showResult) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The preference is stored as a string; the default "0" picks OPENWEATHERMAP, and
        // non-numeric text makes parseInt throw NumberFormatException.
        int providerIdIndex = Integer.parseInt(prefs.getString("provider", "0"));
        // Index 1 gives GOOGLE; an index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        ProviderType providerId = ProviderType.values()[providerIdIndex];

        SyncOperation sync;
        switch(providerId) {
            case OPENWEATHERMAP:
        }
        sync = new WeatherSync(ctx, clearExisting, showResult);
        return sync;
    }

    /**
     * The check is passed on so WeatherSync can stop between its fetch stages.
     */
    public static SyncOperation createSyncWithCancel(final Context ctx, final boolean clearExisting,
                                             final boolean showResult, final SyncCancelCheck check){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int providerIdIndex = Integer.parseInt(prefs.getString("provider", "0"));
        ProviderType providerId = ProviderType.values()[providerIdIndex];

        SyncOperation sync = null;
        switch(providerId) {
            case OPENWEATHERMAP:
        }
        sync = new WeatherSync(ctx, clearExisting, showResult, check);
        return sync;
    }
}
