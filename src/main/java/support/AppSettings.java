/*
 * Wraps a context to read app-level settings; from makes a new wrapper on each call.
 */
package support;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class AppSettings {
    private final Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    public static AppSettings from(Context context) {
        return new AppSettings(context);
    }

    /** Whether the user lets the app post notifications: the framework's answer from API 24. */
    public boolean areNotificationsEnabled() {
        // Below API 24 there is no framework check, so notifications count as allowed; a missing
        // manager reads as disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
