package locale;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public final class LocaleIntentHelper {
    public static final class Query {
        private static final AtomicInteger nextMessageId = new AtomicInteger();

        /**
         * Adds the pass-through data of a REQUEST_QUERY, which the host hands back with the
         * query it then makes: a message id that tells the requests apart.
         */
        public static Intent addRequiredExtras(Intent requestQuery) {
            Bundle data = new Bundle();
            data.putInt("net.dinglisch.android.tasker.MESSAGE_ID", nextMessageId.incrementAndGet());
            return requestQuery.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", data);
        }
    }
}
