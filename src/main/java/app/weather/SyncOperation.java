package app.weather;

import android.content.Intent;

/**
 * A sync of the stored weather with the weather service.
 */
public interface SyncOperation {
    /** Broadcast after a good sync. */
    Intent SYNC_DONE = new Intent("com.zenrotro.meteotask.action.SYNC_DONE");

    /**
     * @return true if the sync failed or was cancelled
     */
    boolean runSync();
}
