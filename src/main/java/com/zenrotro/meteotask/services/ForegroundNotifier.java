package com.zenrotro.meteotask.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.ui.MainActivity;

import java.lang.ref.WeakReference;

import support.NotificationSupport;

import weather.util.FlagUtils;
import weather.util.NotificationHelper;

/**
 * Context wrapper that puts its service in the foreground with a
 * notification on Android O and later, unless the app is exempt
 * from battery optimizations.
 */

public class ForegroundNotifier extends ContextWrapper {

    /**
     * Configuration for a notifier
     */
    protected static class NotificationConfig {

        /**
         * Resource ids; title and text are looked up again from the context passed in on each
         * call.
         */
        private int iconRes;
        private int titleRes;
        private int textRes;
        private int notificationId;

        public NotificationConfig(final int iconRes, final int titleRes, final int textRes, final int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public String getText(final Context context) {
            return context.getString(textRes);
        }

        public String getTitle(final Context context) {
            return context.getString(titleRes);
        }

    }

    // Request code of the content intent.
    private static final int PENDING_REQUEST_CODE = 0;

    // Configuration for the notifier.
    private NotificationConfig config;

    // Weak reference to the service, so that it can still be
    // garbage collected.
    private WeakReference<Service> serviceRef;

    // Flag to track whether we have started the
    // foreground service.
    private boolean foregroundStarted;


    /**
     * Constructs a new wrapper.
     * @param service The service to put in the foreground
     * @param config The notification configuration
     *               for this foreground notification
     */
    public ForegroundNotifier(final Service service, final NotificationConfig config) {
        // The service is also the base context, so getSystemService, getResources and
        // getPackageName below go through it.
        super(service);

        this.config = config;
        this.serviceRef = new WeakReference<Service>(service);
    }


    /**
     * Shows the foreground notification on Android O and later,
     * unless the app ignores battery optimizations.
     */
    private void showNotification() {

        // Below Android 8.0 nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Exempt apps return before startForeground, so foregroundStarted stays false and
        // stopForegroundNotification then does nothing.
        if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            return;
        }


        NotificationHelper.ChannelType channelType = NotificationHelper.ChannelType.ONGOING;

        // The channel is created before the builder refers to its id.
        NotificationHelper.createChannel(this, channelType);

        // Small icon, title, text, big text style, minimum priority and service category.
        NotificationSupport.NotificationBuilder builder =
                new NotificationSupport.NotificationBuilder(this, channelType.getId())
                .setSmallIcon(config.getIconRes())
                .setContentTitle(config.getTitle(this))
                .setContentText(config.getText(this))
                .setStyle(new NotificationSupport.BigTextStyle().bigText(config.getText(this)))
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);


        // Accent color of the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two-argument getColor exists only from API 23; below that the one-argument form
            // is used.
            builder.setColor(getResources().getColor(R.color.colorAccent, null));
        } else {
            builder.setColor(getResources().getColor(R.color.colorAccent));
        }

        // Any failure while building the back stack leaves the notification without a content
        // intent instead of skipping startForeground.
        try {
            Intent parentIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

            // Back stack of MainActivity, then MainActivity itself.
            taskStackBuilder.addParentStack(MainActivity.class);

            taskStackBuilder.addNextIntent(parentIntent);
            // With FLAG_UPDATE_CURRENT and the fixed request code 0, a matching earlier
            // PendingIntent gets the new extras instead of a second one being made. API 31+
            // refuses one without a mutability flag.
            builder.setContentIntent(taskStackBuilder.getPendingIntent(PENDING_REQUEST_CODE,
                    FlagUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
        } catch (Exception e) {
            // The notification is shown without a content intent.
        }

        // If the service has already been collected, nothing is posted and the flag stays false.
        Service service = this.serviceRef.get();
        if (service != null) {
            service.startForeground(config.getNotificationId(), builder.build());
            this.foregroundStarted = true;
        }
    }


    /**
     * Stop the foreground notification.
     */
    public void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Service service = serviceRef.get();
            // Only a notifier that really called startForeground stops it; true also removes the
            // notification.
            if (service != null && foregroundStarted) {
                service.stopForeground(true);
            }
        }
    }


    /**
     * Shows the foreground notification if needed.
     */
    public void start() {
        // Calling start again posts under the same notification id, replacing the earlier
        // notification.
        showNotification();
    }

}
