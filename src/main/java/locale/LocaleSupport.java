package locale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;

/**
 * Results for the plug-in host (Locale's API with Tasker's extensions).
 */
public final class LocaleSupport {
    /** Host capability: actions may return variables. */
    public static final int ACTION_VARIABLES = 2;
    /** Host capability: conditions may return variables. */
    public static final int CONDITION_VARIABLES = 4;

    private static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    /**
     * Whether the host's extras say it takes the variables that the plug-in returns.
     */
    public static boolean hostTakesVariables(Bundle hostExtras, int capability) {
        return hostExtras != null
                && (hostExtras.getInt(HOST_CAPABILITIES, 0) & capability) != 0;
    }

    /**
     * Puts the variables where the host reads them in a broadcast's result extras.
     */
    public static void putResultExtras(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(VARIABLES, variables);
    }

    public static final class BundleValidator {
        /**
         * Whether the host that sent a condition query takes returned variables.
         */
        public static boolean isPluginBundle(Bundle hostExtras) {
            return hostTakesVariables(hostExtras, CONDITION_VARIABLES);
        }
    }

    public static final class ResultSender {
        /**
         * Sends an action's late result: the FIRE_SETTING intent names, as an intent URI, where
         * the host waits for it. Without one the host doesn't wait, and nothing is sent.
         */
        public static void sendResult(Context context, Intent fireIntent, int resultCode, Bundle variables) {
            String uri = fireIntent.getStringExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT");
            if (uri == null) return;
            Intent completion;
            try {
                completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return;
            }
            completion.putExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", resultCode);
            if (variables != null)
                completion.putExtra(VARIABLES, variables);
            context.sendBroadcast(completion);
        }
    }
}
