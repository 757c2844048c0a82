package policy;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Whether an automatic sync may use the network now: it follows the system's own setting for
 * background sync.
 */
public class SyncPolicy {
    public SyncPolicy(Context context) {
    }

    public boolean isSyncAllowed() {
        return ContentResolver.getMasterSyncAutomatically();
    }
}
