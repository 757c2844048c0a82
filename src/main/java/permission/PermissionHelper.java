package permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import compat.PermissionCompat;
import support.AppSettings;
import support.NotificationSupport;
import weather.util.FlagUtils;
import weather.util.NotificationHelper;

public class PermissionHelper {
    // the notification that asks for missing permissions
    private static final int NOTIFICATION_ID = 1;

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the user for the permissions not granted yet, showing the rationale string of one
     * (0 for none) first where the system says one is due; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     *
     * @return true only where every permission is granted already; false where it asks (the
     * answer comes later) or a missing permission can't be asked for at run time (below API 23)
     */
    public boolean requestPermissions(Map<String, Integer> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        int rationale = 0;
        for (Map.Entry<String, Integer> p : permissions.entrySet()) {
            if (PermissionCompat.checkSelfPermission(activity, p.getKey()) == PackageManager.PERMISSION_GRANTED)
                continue;
            missing.add(p.getKey());
            if (p.getValue() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && activity.shouldShowRequestPermissionRationale(p.getKey()))
                rationale = p.getValue();
        }
        if (missing.isEmpty()) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        final String[] asked = missing.toArray(new String[0]);
        if (rationale == 0) {
            activity.requestPermissions(asked, requestCode);
        } else {
            new AlertDialog.Builder(activity).setMessage(rationale).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (d, w) -> activity.requestPermissions(asked, requestCode))
                    .show();
        }
        return false;
    }

    /**
     * Checks the permissions from a service. When one is missing it posts a notification with
     * the text textRes, which opens MainActivity to ask for it, and answers false.
     */
    public static boolean ensurePermissions(Context context, String[] permissions, int textRes) {
        for (String permission : permissions) {
            if (PermissionCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                continue;
            NotificationHelper.ChannelType type = NotificationHelper.ChannelType.PERM_CHANNEL;
            NotificationHelper.createChannel(context, type);
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                    FlagUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationSupport.NotificationBuilder builder = new NotificationSupport.NotificationBuilder(context, type.getId())
                    .setAutoCancel(true).setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(textRes))
                    .setContentIntent(open);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && AppSettings.from(context).areNotificationsEnabled())
                nm.notify(NOTIFICATION_ID, builder.build());
            return false;
        }
        return true;
    }
}
