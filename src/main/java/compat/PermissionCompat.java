package compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionCompat {
    /** The framework's check from API 23; below it every permission is granted at install. */
    public static int checkSelfPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return PackageManager.PERMISSION_GRANTED;
        return context.checkSelfPermission(permission);
    }
}
