/*
 * Wraps Notification.Builder so its setters return the subclass, letting a chain started from
 * NotificationBuilder keep that type to the end; the constructor also applies the channel id only
 * on API levels that have channels.
 */
package support;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * The framework's Notification.Builder, with the setters the app chains returning this type.
 */
public final class NotificationSupport {
    public static class NotificationBuilder extends Notification.Builder {
        /** The channel id applies from API 26, where channels exist. */
        public NotificationBuilder(Context context, String channelId) {
            super(context);
            // Below API 26 the id is dropped, and the builder uses no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setChannelId(channelId);
        }

        /**
         * Each override calls the framework setter for its effect and returns this, narrowed to
         * NotificationBuilder, so later calls in the chain still see the subclass.
         */
        @Override
        public NotificationBuilder setAutoCancel(boolean autoCancel) { super.setAutoCancel(autoCancel); return this; }

        @Override
        public NotificationBuilder setSmallIcon(int icon) { super.setSmallIcon(icon); return this; }

        @Override
        public NotificationBuilder setContentTitle(CharSequence title) { super.setContentTitle(title); return this; }

        @Override
        public NotificationBuilder setContentText(CharSequence text) { super.setContentText(text); return this; }

        @Override
        public NotificationBuilder setStyle(Notification.Style style) { super.setStyle(style); return this; }

        @Override
        public NotificationBuilder setColor(int argb) { super.setColor(argb); return this; }

        @Override
        public NotificationBuilder setPriority(int priority) { super.setPriority(priority); return this; }

        @Override
        public NotificationBuilder setCategory(String category) { super.setCategory(category); return this; }

        @Override
        public NotificationBuilder setContentIntent(PendingIntent intent) { super.setContentIntent(intent); return this; }
    }

    /**
     * An empty subclass of the framework's BigTextStyle; it adds nothing and behaves as the
     * framework style.
     */
    public static class BigTextStyle extends Notification.BigTextStyle {
    }
}
