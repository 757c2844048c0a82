package tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TaskWaiter {
    public static final class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        /** Whether the task completed successfully within the time. */
        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Waits for the task up to the timeout; call it off the main thread.
     */
    public static <T> Result await(Task<T> task, long timeout, TimeUnit unit) {
        CountDownLatch done = new CountDownLatch(1);
        task.addOnCompleteListener(t -> done.countDown());
        try {
            done.await(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new Result(task.isComplete() && task.isSuccessful());
    }
}
