package parser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import weather.api.CurrentWeather;
import weather.api.DailyForecast;
import weather.api.HourlyForecast;
import weather.api.WeatherApi;

/**
 * Downloads the weather service's replies and parses them.
 */
public class WeatherParser {
    /** The weather service's API key; the README says where a real one goes. */
    static final String API_KEY = "your-openweathermap-api-key";
    /** Days of the daily forecast: today and the 7 after it, as far as ForecastPeriod.SEVEN_DAY. */
    private static final byte DAYS = 8;
    private static final int TIMEOUT_MILLIS = 15000;

    private final WeatherApi api = new WeatherApi(WeatherApi.Units.METRIC, API_KEY);
    private final WeatherApi.UrlBuilder urls = api.getUrlBuilder();

    private interface Url {
        String build() throws IOException;
    }

    public CurrentWeather currentByName(String name) throws JSONException, WeatherDataException {
        return api.parseCurrentWeather(download(() -> urls.currentWeatherUrlByCity(name)));
    }

    public CurrentWeather currentByCoordinates(float lat, float lon) throws JSONException, WeatherDataException {
        return api.parseCurrentWeather(download(() -> urls.currentByCoordinatesUrl(lat, lon)));
    }

    /** The forecast every 3 hours. */
    public HourlyForecast forecastByName(String name) throws JSONException, WeatherDataException {
        return api.parseHourlyForecast(download(() -> urls.forecastUrlByCity(name)));
    }

    public HourlyForecast forecastByCoordinates(float lat, float lon) throws JSONException, WeatherDataException {
        return api.parseHourlyForecast(download(() -> urls.forecastUrlByCoordinates(lat, lon)));
    }

    /** The forecast one entry a day. */
    public DailyForecast dailyByName(String name) throws JSONException, WeatherDataException {
        return api.parseDailyForecast(download(() -> urls.dailyForecastUrlByCity(name, DAYS)));
    }

    public DailyForecast dailyByCoordinates(float lat, float lon) throws JSONException, WeatherDataException {
        return api.parseDailyForecast(download(() -> urls.dailyForecastUrlByCoordinates(lat, lon, DAYS)));
    }

    /**
     * The reply's body, if the download worked, the HTTP status is 200 and so is the reply's
     * "cod" (a number in some replies, a string in others).
     */
    private static String download(Url url) throws JSONException, WeatherDataException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.build()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new WeatherDataException("HTTP status " + status);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            }
            String reply = new String(body.toByteArray(), StandardCharsets.UTF_8);
            int code = new JSONObject(reply).optInt("cod", 0);
            if (code != 200)
                throw new WeatherDataException("reply code " + code);
            return reply;
        } catch (IOException e) {
            throw new WeatherDataException(e.toString(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
