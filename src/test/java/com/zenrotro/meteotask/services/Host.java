package com.zenrotro.meteotask.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenrotro.meteotask.receivers.FireReceiver;
import com.zenrotro.meteotask.receivers.QueryReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the plug-in host's part in tests: sends the plug-in what a Locale host with Tasker's
 * extensions sends, and collects what comes back. Android's part of running the services that a
 * broadcast starts is played by runStartedServices.
 */
public final class Host {
    /** The action of the completion intent the host passes with FIRE_SETTING. */
    public static final String DONE = "host.example.action.DONE";
    /** What the host says it can do: actions and conditions may return variables. */
    public static final int CAPABILITIES = 2 | 4;

    public static final class Answer {
        public final int code;
        public final Bundle variables;

        Answer(int code, Bundle variables) {
            this.code = code;
            this.variables = variables;
        }

        public String get(String variable) {
            return variables == null ? null : variables.getString(variable);
        }

        @Override
        public String toString() {
            return code + " " + (variables == null ? "{}" : variables.toString());
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends an ordered broadcast to the receiver and waits for its answer. */
    private static Answer ordered(Intent intent, int initialCode) {
        final Answer[] answer = {null};
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                Bundle extras = getResultExtras(false);
                answer[0] = new Answer(getResultCode(),
                        extras == null ? null : extras.getBundle("net.dinglisch.android.tasker.extras.VARIABLES"));
            }
        };
        app().sendOrderedBroadcast(intent, null, resultReceiver, null, initialCode, null, null);
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer[0] == null) sleep();
        }
        return answer[0];
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** FIRE_SETTING with the bundle and a completion intent; the immediate answer. */
    public static Answer fire(Bundle bundle) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app(), FireReceiver.class)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", CAPABILITIES)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
        return ordered(intent, 0);
    }

    /** QUERY_CONDITION with the bundle; the answer, 18 (unknown) if the plug-in sets none. */
    public static Answer query(Bundle bundle) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClass(app(), QueryReceiver.class)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", CAPABILITIES);
        return ordered(intent, 18);
    }

    /** Runs each UpdateService intent that was started, as Android would. */
    public static void runStartedServices() {
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (!UpdateService.class.getName().equals(started.getComponent().getClassName())) continue;
            ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, started).create();
            controller.get().onHandleIntent(started);
            controller.destroy();
        }
    }

    /** The alarm that the app set for a receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if (alarm.operation != null && receiver.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** The late result of an action: what the last completion intent carries. */
    public static Answer completion() {
        Answer answer = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (DONE.equals(sent.getAction()))
                answer = new Answer(sent.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0),
                        sent.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES"));
        }
        return answer;
    }
}
