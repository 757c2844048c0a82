package owm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the weather service's stand-in on a free port for a test, with the JVM's proxy setting
 * pointing the app's requests at it, and stops it after.
 */
public class WeatherServiceRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private OwmStandIn standIn;

    @Override
    protected void before() throws Throwable {
        folder.create();
        standIn = OwmStandIn.start(0, folder.getRoot().toPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(standIn.port()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        standIn.stop();
        folder.delete();
    }

    /** The reply to path (weather, forecast or forecast/daily) for a city name or "lat,lon". */
    public void put(String path, String key, Object json) throws IOException {
        Path dir = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(dir);
        Files.write(dir.resolve(key + ".json"), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
