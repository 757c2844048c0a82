package parser;

/**
 * The weather service gave no usable reply: the download failed, or the service answered with an
 * error.
 */
public class WeatherDataException extends Exception {
    public WeatherDataException(String message) {
        super(message);
    }

    public WeatherDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
