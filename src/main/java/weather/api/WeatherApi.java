package weather.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds OpenWeatherMap API URLs and parses the JSON responses into weather data
 */
public class WeatherApi
{
    /**
     * Built once in the constructor; nothing here reassigns its units, language or key, so they
     * stay fixed for the life of this instance.
     */
    private final WeatherApi.UrlBuilder urlBuilder;
    private final WeatherData placeholder;
    private final ApiState state;
    
    /**
     * Creates a new WeatherApi instance in English language mode for the specified units.
     *
     * @param mode The unit system used for the readings.
     * @param apiKey The API key appended to the request URLs
     */
    public WeatherApi(Units mode, String apiKey)
    {
        // Delegates so both constructors build the URL builder, placeholder and state the same
        // way.
        this(mode, Language.ENGLISH, apiKey);
    }
    
    /**
     * Retrieves the current weather data from the given JSON string
     *
     * @param currentWeatherData The OpenWeatherMap API response as JSON string
     * @return The retrieved current weather data
     * @throws JSONException In case the JSON data could not be parsed
     */
    public CurrentWeather parseCurrentWeather(final String currentWeatherData)
            throws JSONException
    {
        // A null string is not parsed: CurrentWeather receives a null JSONObject instead of an
        // exception. An empty or malformed string throws JSONException.
        return new CurrentWeather(currentWeatherData != null
                                    ? new JSONObject(currentWeatherData)
                                    : null);
    }
    
    /**
     * Retrieves weather forecast data from the given JSON string
     *
     * @param dailyForecastData The OpenWeatherMap API response as JSON string
     * @return The retrieved forecast data
     * @throws JSONException In case the JSON data could not be parsed
     */
    public DailyForecast parseDailyForecast(final String dailyForecastData)
            throws JSONException
    {
        // Same null handling as parseCurrentWeather: null input gives DailyForecast a null
        // JSONObject.
        return new DailyForecast(dailyForecastData != null
                                    ? new JSONObject(dailyForecastData)
                                    : null);
    }
    
    /**
     * Retrieves weather forecast data from the given JSON string
     *
     * @param hourlyForecastData The OpenWeatherMap API response as JSON string
     * @return The retrieved forecast data
     * @throws JSONException In case the JSON data could not be parsed
     */
    public HourlyForecast parseHourlyForecast(final String hourlyForecastData)
        throws JSONException
    {
        // Same null handling as parseCurrentWeather, passed on to HourlyForecast.
        return new HourlyForecast(hourlyForecastData != null
                                    ? new JSONObject(hourlyForecastData)
                                    : null);
    }
    
    /**
     * Creates a new WeatherApi instance for the specified OpenWeatherMap API key, language and units.
     *
     * @param mode The unit system used for the readings.
     * @param lang The system language used for the readings.
     * @param apiKey The API key appended to the request URLs
     */
    public WeatherApi(final Units mode, final Language lang, String apiKey)
    {
        // Order matters: ApiState reads both fields, so they must be assigned first or it would
        // receive null.
        this.urlBuilder = new UrlBuilder(mode, lang, apiKey);
        // The code Integer.MIN_VALUE is not among the ids mapped in WeatherConditionMapper. Name,
        // description and icon stay null.
        this.placeholder = new WeatherData(null, Integer.MIN_VALUE, null, null);
        this.state = new ApiState(this.urlBuilder, this.placeholder);
    }


    // region Properties

    public UrlBuilder getUrlBuilder()
    {
        return this.urlBuilder;
    }

    // endregion


    // region Enums

    /**
     * Represents all available unit systems that can be used to collect data.
     */
    public enum Units {
        /**
         * Metric units.
         */
        METRIC("metric"),
        /**
         * Imperial units.
         */
        IMPERIAL("imperial");

        private final String code;
        
        Units(final String code)
        {
            this.code = code;
        }

        /**
         * String concatenation calls toString, so this code is the exact text placed in request
         * URLs. Renaming a constant is harmless; changing the code string changes the request.
         */
        @Override
        public String toString() { return this.code; }
    }
    
    /**
     * Represents all available languages that can be used to collect data.
     */
    public enum Language {
        ENGLISH("en"),
        RUSSIAN("ru"),
        ITALIAN("it"),
        SPANISH("es"),
        UKRAINIAN("uk"),
        GERMAN("de"),
        PORTUGUESE("pt"),
        ROMANIAN("ro"),
        POLISH("pl"),
        FINNISH("fi"),
        DUTCH("nl"),
        FRENCH("FR"),
        BULGARIAN("bg"),
        SWEDISH("sv"),
        CHINESE_TRADITIONAL("zh_tw"),
        CHINESE_SIMPLIFIED("zh"),
        TURKISH("tr"),
        CROATIAN("hr"),
        CATALAN("ca");
        
        private final String code;
        
        Language(final String code)
        {
            this.code = code;
        }

        /**
         * Concatenated into the lang parameter through this toString, so each code is sent exactly
         * as written here.
         */
        @Override
        public String toString() { return this.code; }
    }

    // endregion


    // region nested classes

    private static class WeatherData {
        private String name;
        private int code;
        private String description;
        private String icon;

        private WeatherData(String name, int code, String description, String icon) {
            this.name = name;
            this.code = code;
            this.description = description;
            this.icon = icon;
        }
    }

    private static class ApiState {
        private final UrlBuilder urlBuilder;
        private final WeatherData data;

        public ApiState(UrlBuilder urlBuilder, WeatherData data) {
            this.urlBuilder = urlBuilder;
            this.data = data;
        }
    }

    /**
     * Provides methods to create OpenWeatherMap REST API URLs for the given units and language.
     */
    public static class UrlBuilder {

        /**
         * Set only through the private constructor, so instances come only from WeatherApi.
         */
        private Units units;
        private Language language;
        private String apiKey;


        // region CTOR

        private UrlBuilder(final Units units, final Language language, String apiKey)
        {
            this.units = units;
            this.language = language;
            this.apiKey = apiKey;
        }

        // endregion


        // region public methods

        /**
         * Creates the REST API URL to retrieve the current weather data for the given city name.
         *
         * @param cityName The name of the city.
         * @return The URL that can be used to get the weather data for the specified city name (OpenWeatherMap REST API).
         */
        public String currentWeatherUrlByCity(String cityName)
            throws UnsupportedEncodingException
        {
            // mode is the json field, which asks for the JSON reply the parse methods read.
            // URLEncoder turns spaces into '+' and other reserved characters into %XX, e.g. "São
            // Paulo" becomes "S%C3%A3o+Paulo". A null city name throws NullPointerException. UTF-8
            // is always supported, so UnsupportedEncodingException is not expected in practice.
            return "http://api.openweathermap.org/data/2.5/weather"
                    + "?q=" + URLEncoder.encode(cityName, "UTF-8")
                    + "&mode=" + this.mode
                    + "&lang=" + this.language
                    + "&appId=" + this.apiKey;
        }

        /**
         * Creates the REST API URL to retrieve the current weather data for the city
         * nearest to the given coordinates.
         *
         * @param lat The latitude in degrees.
         * @param lon The longitude in degrees.
         * @return The URL that can be used to get the weather data for the specified coordinates (OpenWeatherMap REST API).
         */
        public String currentByCoordinatesUrl(float lat, float lon)
        {
            // Float.toString gives the shortest form, e.g. 51.5f becomes "51.5". Magnitudes below
            // 0.001 use exponent form such as "1.0E-4", and NaN is sent as "NaN".
            return "http://api.openweathermap.org/data/2.5/weather"
                    + "?lat=" + Float.toString(lat)
                    + "&lon=" + Float.toString(lon)
                    + "&mode=" + this.mode
                    + "&lang=" + this.language
                    + "&appId=" + this.apiKey;
        }

        /**
         * Creates the REST API URL to retrieve the forecast for the given city name.
         *
         * @param cityName The name of the city.
         * @return The URL that can be used to get the forecast for the specified city name (OpenWeatherMap REST API).
         */
        public String forecastUrlByCity(String cityName)
            throws UnsupportedEncodingException
        {
            // Same city encoding and null behaviour as currentWeatherUrlByCity.
            return "http://api.openweathermap.org/data/2.5/forecast"
                    + "?q=" + URLEncoder.encode(cityName, "UTF-8")
                    + "&mode=" + this.mode
                    + "&lang=" + this.language
                    + "&appId=" + this.apiKey;
        }

        /**
         * Creates the REST API URL to retrieve the forecast for the city
         * nearest to the given coordinates.
         *
         * @param lat The latitude in degrees.
         * @param lon The longitude in degrees.
         * @return The URL that can be used to get the forecast for the specified coordinates (OpenWeatherMap REST API).
         */
        public String forecastUrlByCoordinates(float lat, float lon)
        {
            // Coordinates are formatted as in currentByCoordinatesUrl.
            return "http://api.openweathermap.org/data/2.5/forecast"
                    + "?lat=" + Float.toString(lat)
                    + "&lon=" + Float.toString(lon)
                    + "&mode=" + this.mode
                    + "&lang=" + this.language
                    + "&appId=" + this.apiKey;
        }

        /**
         * Creates the REST API URL to retrieve the daily forecast for the city
         * nearest to the given coordinates.
         *
         * @param lat The latitude in degrees.
         * @param lon The longitude in degrees.
         * @param count The number of days.
         * @return The URL that can be used to get the forecast for the specified coordinates (OpenWeatherMap REST API).
         */
        public String dailyForecastUrlByCoordinates(float lat, float lon, byte count)
        {
            // count is a byte, so at most 127 days can be requested. Byte.toString(7) gives "7",
            // and a negative count is sent as is, e.g. "-1".
            return "http://api.openweathermap.org/data/2.5/forecast/daily"
                + "?lat=" + Float.toString(lat)
                + "&lon=" + Float.toString(lon)
                + "&cnt=" + Byte.toString(count)
                + "&mode=" + this.mode
                + "&lang=" + this.language
                + "&appId=" + this.apiKey;
        }


        /**
         * Creates the REST API URL to retrieve the daily forecast for the given city name.
         *
         * @param cityName The name of the city.
         * @param count The number of days.
         * @return The URL that can be used to get the forecast for the specified city name (OpenWeatherMap REST API).
         */
        public String dailyForecastUrlByCity(String cityName, byte count)
            throws UnsupportedEncodingException
        {
            // Same city encoding as currentWeatherUrlByCity and the same byte range for count as
            // dailyForecastUrlByCoordinates.
            return "http://api.openweathermap.org/data/2.5/forecast/daily"
                + "?q=" + URLEncoder.encode(cityName, "UTF-8")
                + "&cnt=" + Byte.toString(count)
                + "&mode=" + this.mode
                + "&lang=" + this.language
                + "&appId=" + this.apiKey;
        }
        // endregion

        private String mode = "json";
    }

    // endregion
}
