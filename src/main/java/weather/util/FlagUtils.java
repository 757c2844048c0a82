/*
 * Adds the PendingIntent immutability or mutability flag to the given flags, but only on platform
 * levels that define it; older levels get the flags back unchanged.
 */
package weather.util;

import android.app.PendingIntent;
import android.os.Build;

public class FlagUtils
{
    public static int withImmutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? flags | PendingIntent.FLAG_IMMUTABLE
                : flags;
    }

    public static int withMutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? flags | PendingIntent.FLAG_MUTABLE
                : flags;
    }
}
