package weather.request;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against extras that can't be read, such as a Parcelable of a class this app doesn't
 * have, which another app may put in a host's intent. Such extras are dropped, so that the
 * validators refuse what is left instead of the reader crashing.
 */
public final class LocaleBundle {
    public static void scrubIntent(Intent intent) {
        if (intent == null) return;
        try {
            // Reading a key unparcels all the extras at once.
            intent.hasExtra(null);
        } catch (RuntimeException e) {
            intent.replaceExtras((Bundle) null);
        }
    }

    public static void scrubBundle(Bundle bundle) {
        if (bundle == null) return;
        try {
            bundle.containsKey(null);
        } catch (RuntimeException e) {
            bundle.clear();
        }
    }
}
