package app.weather;

/**
 * Polled by a running sync, which stops early once a stop is requested.
 */
public interface SyncCancelCheck {
    boolean isStopRequested();
}
