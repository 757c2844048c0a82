/*
 * Runs UpdateService directly on intents and reads what it posts through Robolectric's
 * notification manager and service shadows. A sync with no stored position must post an error and
 * a failed result, under separate ids and channels. Nothing may be posted once notifications are
 * disabled. A retrieval must run as a foreground service whose notification opens MainActivity
 * through an immutable pending intent.
 */
package com.zenrotro.meteotask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.TestWeather;
import com.zenrotro.meteotask.ui.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import weather.request.ForecastType;

/** What UpdateService posts: the sync's results, its errors and its foreground notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Calls onHandleIntent directly after create() and returns the service without destroying it,
     * so its last foreground notification can still be read from its shadow.
     */
    private UpdateService handle(Intent intent) {
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, intent).create();
        controller.get().onHandleIntent(intent);
        return controller.get();
    }

    @Test
    public void syncWithoutPositionPostsTheError() {
        // A fresh test's preferences hold no position, so the sync fails. The missing position is
        // expected under id 2 on the permission channel, and the failed sync under id 3 on the
        // sync channel.
        handle(UpdateService.createUpdateIntent(app, false, true));
        Notification error = notifications.getNotification(2);
        assertEquals(app.getString(R.string.no_pos), error.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("permission_channel", error.getChannelId());
        Notification result = notifications.getNotification(3);
        assertEquals(app.getString(R.string.sync_nok), result.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("sync_channel", result.getChannelId());
    }

    @Test
    public void nothingIsPostedWhenNotificationsAreOff() {
        // The same ids 2 and 3 are checked, so neither the error nor the result may be posted
        // while notifications are disabled.
        notifications.setNotificationsEnabled(false);
        handle(UpdateService.createUpdateIntent(app, false, true));
        assertNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void retrievalGoesForegroundWithALinkToTheApp() {
        TestWeather.emptyDatabase(app);
        // A bare Intent carries no completion intent, so only the foreground notification is
        // checked. The emptied database keeps the retrieval from depending on any stored weather.
        UpdateService.enqueueRetrieve(app, new Intent(), ForecastType.CURRENT, null);
        UpdateService service = handle(shadowOf(app).getNextStartedService());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.running), ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(ongoing.contentIntent);
        // The content intent may hold a back stack. The last intent in it is the screen that
        // opens, which must be MainActivity.
        List<Intent> stack = Arrays.asList(shadowOf(ongoing.contentIntent).getSavedIntents());
        assertEquals(MainActivity.class.getName(), stack.get(stack.size() - 1).getComponent().getClassName());
        assertTrue(shadowOf(ongoing.contentIntent).isImmutable());
    }
}
