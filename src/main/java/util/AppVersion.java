package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {
    /**
     * The version code of the installed app, as the manifest gives it; 0 if the package manager
     * doesn't know the app.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
