package compat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * A service that runs the work of each enqueued intent off the main thread, one at a time.
 */
public abstract class WorkIntentService extends IntentService {
    protected WorkIntentService() {
        super("WorkIntentService");
    }

    /**
     * Queues the work for the service; jobId names the kind of work, and each service runs its
     * own queue in the order the work came.
     */
    public static void enqueueWork(Context context, Class<?> serviceClass, int jobId, Intent work) {
        context.startService(new Intent(work).setClass(context, serviceClass));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) onHandleWork(intent);
    }
}
