package app.ioerror;

import java.io.IOException;
import kotlin.ExceptionsKt;

/**
 * Exception wrapper for IOExceptions, with support for multiple causing exceptions.
 *
 */
public final class IoFailureException extends RuntimeException {

    /**
     * The first I/O exception that caused this exception to be thrown.
     */
    private final IOException firstException;

    /**
     * The most recent I/O exception that was reported.
     */
    private IOException lastException;

    /**
     * Creates an IoFailureException with the provided IOException as the first exception to be
     * reported.
     *
     * @param firstConnectException exception that caused the first connection attempt to fail.
     */
    public IoFailureException(final IOException firstConnectException) {
        // The first failure also becomes the standard cause, so getCause() and getFirstException()
        // return the same object.
        super(firstConnectException);

        // Both fields start as the same exception, so getLastException() returns the first failure
        // until addFailure is called.
        this.firstException = this.lastException = firstConnectException;
    }

    /**
     * Adds another IOException that caused a subsequent connection attempt to fail. The new
     * exception is considered the last exception to be reported.
     *
     * @param e the exception elicited by a subsequent connection attempt.
     */
    public void addFailure(final IOException e) {
        // Later failures are attached as suppressed exceptions of the first failure, not of this
        // wrapper, so they show up under the cause in stack traces.
        ExceptionsKt.addSuppressed(this.firstException, e);
        this.lastException = e;
    }

    /**
     * Gets the exception that caused the first connection attempt to fail.
     *
     * @return the first IOException thrown by a connection failure.
     */
    public IOException getFirstException() {
        return this.firstException;
    }

    /**
     * Gets the exception that caused the last connection attempt to fail.
     *
     * @return the last IOException thrown by a connection failure.
     */
    public IOException getLastException() {
        return this.lastException;
    }

}
