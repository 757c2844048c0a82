package platform;

/**
 * The path for platforms that lack Throwable.addSuppressed; subclasses call it directly where it
 * exists.
 */
public class PlatformSupport {
    /** Calls Throwable.addSuppressed where it can be found at run time, and does nothing elsewhere. */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Throwable.class.getMethod("addSuppressed", Throwable.class).invoke(cause, exception);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
