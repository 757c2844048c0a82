/*
 * Defines the app's notification channels and posts sync and error notifications through them.
 * Each ChannelType carries a channel id, string resources, an importance and a badge setting.
 * createChannel and createAllChannels turn these into platform channels on Android O and later,
 * and do nothing on older levels. The show methods first make sure their channel exists, then
 * build the notification with NotificationSupport and post it only when AppSettings reports
 * notifications enabled. Every method fetches the NotificationManager itself and returns quietly
 * if it is null, so callers get no signal that nothing was shown.
 */
package weather.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zenrotro.meteotask.R;

import support.AppSettings;
import support.NotificationSupport;

/**
 * Helper class for notification creation
 */
public class NotificationHelper {

    // region Enums region
    /**
     * Holds ID and resources data for different types of notifications
     */
    public enum ChannelType {
        /**
         * High importance with a badge; showErrorNotification posts to this channel.
         */
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc,
            NotificationManager.IMPORTANCE_HIGH, true),
        SYNC("sync_channel", R.string.sync_channel, R.string.sync_channel_desc,
            NotificationManager.IMPORTANCE_DEFAULT, true),
        /**
         * Minimal importance and no badge, unlike the other two channels.
         */
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc,
            NotificationManager.IMPORTANCE_MIN, false);

        /**
         * Channel id passed to the NotificationManager. Lookups and creation both key on it, so
         * changing it makes getNotificationChannel return null and a new channel gets created.
         */
        private String id;
        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        /**
         * Zero means no light: createChannel enables lights only for a nonzero color.
         */
        private int lightColor;
        /**
         * Null means no vibration: createChannel sets a pattern only when this is non-null.
         */
        private long[] vibrationPattern;

        ChannelType(String id, int nameRes, int descriptionRes, int importance, boolean showBadge) {
            this.id = id;
            this.nameRes = nameRes;
            this.descriptionRes = descriptionRes;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = 0; // to disable light
            this.vibrationPattern = null;  // to disable vibration
        }

        public int getLightColor() { return lightColor; }

        /**
         * Names and descriptions are resolved from resources at call time, so they follow the
         * context's current strings.
         */
        public String getDescription(Context context) { return context.getString(descriptionRes); }

        public String getId() { return id; }

        public String getName(Context context) { return context.getString(nameRes); }

        public int getImportance() { return importance; }

        public boolean isShowBadge() { return showBadge; }

        public long[] getVibrationPattern() { return vibrationPattern; }
    }
    // endregion

    /**
     * Creates notification channel for specified context and channel type
     *
     * @param context     The context where channel will be created
     * @param channelType The type of channel
     */
    public static void createChannel(Context context, ChannelType channelType) {
        // Channels exist only from Android O on; below that this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return;
            }

            // An existing channel is left as it is: importance, badge, lights and vibration are
            // set only when the channel is first created.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelType.getId());
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelType.getId(), channelType.getName(context), channelType.getImportance());

                notificationChannel.setDescription(channelType.getDescription(context));
                notificationChannel.setShowBadge(channelType.isShowBadge());

                if (channelType.getVibrationPattern() != null) {
                    notificationChannel.setVibrationPattern(channelType.getVibrationPattern());
                    notificationChannel.enableVibration(true);
                }

                if (channelType.getLightColor() != 0) {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(channelType.getLightColor());
                }

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Shows sync information message
     *
     * @param context    The context where message will be displayed
     * @param messageRes Resource id of displayed message
     */
    public static void showSyncNotification(Context context, int messageRes) {
        ChannelType type = ChannelType.SYNC;
        // Ensures the sync channel exists before posting to it, even when notifications are
        // disabled in AppSettings.
        NotificationHelper.createChannel(context, type);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // The message text is shown both as the collapsed content and as the expanded big text.
        NotificationSupport.NotificationBuilder notification = new NotificationSupport.NotificationBuilder(context, type.getId())
            .setAutoCancel(true).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.menu_sync))
            .setStyle(new NotificationSupport.BigTextStyle().bigText(context.getString(messageRes)))
            .setContentText(context.getString(messageRes));

        if(AppSettings.from(context).areNotificationsEnabled()) {
            // Fixed id 3, so each new sync message replaces the previous one instead of stacking.
            notificationManager.notify(3, notification.build());
        }
    }

    /**
     * Shows error message
     *
     * @param context         The context where message will be displayed
     * @param notificationId  The Id of error message; only 2 is shown
     * @param messageRes      Resource id of displayed message
     */
    public static void showErrorNotification(Context context, int notificationId, int messageRes) {
        // Only id 2 with a nonzero message resource is posted. Any other id, or messageRes 0,
        // returns before a channel is created; for example id 2 posts, while id 3 returns at once.
        if (notificationId != 2) {
            return;
        } else if (messageRes == 0) {
            return;
        }

        ChannelType type = ChannelType.PERM_CHANNEL;
        NotificationHelper.createChannel(context, type);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // Same builder chain as the sync notification, plus a red accent color and the error
        // title.
        NotificationSupport.NotificationBuilder notification = new NotificationSupport.NotificationBuilder(context, type.getId())
            .setAutoCancel(true).setColor(Color.RED).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_error))
            .setStyle(new NotificationSupport.BigTextStyle().bigText(context.getString(messageRes)))
            .setContentText(context.getString(messageRes));

        if(AppSettings.from(context).areNotificationsEnabled()) {
            // Posts under the caller's id, which the check above limits to 2, so a new error
            // replaces the last one.
            notificationManager.notify(notificationId, notification.build());
        }
    }

    /**
     * Creates missing channels and refreshes name and description of existing ones
     *
     * @param context The context where channels will be created
     */
    public static void createAllChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return;
            }

            // Walks every ChannelType, so a new enum constant gets its channel here with no other
            // change.
            for (ChannelType type : ChannelType.values()) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(type.getId());
                if (notificationChannel == null) {
                    // A new channel gets its name, description, importance and badge here; unlike
                    // createChannel, lights and vibration are not applied.
                    NotificationChannel channel = new NotificationChannel(type.getId(), type.getName(context), type.getImportance());
                    channel.setDescription(type.getDescription(context));
                    channel.setShowBadge(type.isShowBadge());
                    notificationManager.createNotificationChannel(channel);
                } else {
                    // For an existing channel only the name and description are refreshed. Passing
                    // it back to createNotificationChannel lets the platform update those two
                    // fields while keeping the user's other settings, such as importance.
                    notificationChannel.setName(type.getName(context));
                    notificationChannel.setDescription(type.getDescription(context));
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }
}
