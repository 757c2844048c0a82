package weather.api;

import org.json.JSONObject;

import java.util.Date;

/**
 * A /data/2.5/weather reply: the current weather at one place.
 */
public class CurrentWeather extends WeatherParts.Reading {
    public CurrentWeather(JSONObject json) {
        super(json);
    }

    public boolean hasSunTimes() {
        return has("sys");
    }

    public SunTimes getSunTimes() {
        return new SunTimes(json.optJSONObject("sys"));
    }

    public boolean hasCoordinates() {
        return has("coord");
    }

    public WeatherParts.Coordinates getCoordinates() {
        return new WeatherParts.Coordinates(json.optJSONObject("coord"));
    }

    public boolean hasRain() {
        return has("rain");
    }

    public RainAmounts getRain() {
        return new RainAmounts(json.optJSONObject("rain"));
    }

    public boolean hasSnow() {
        return has("snow");
    }

    public SnowAmounts getSnow() {
        return new SnowAmounts(json.optJSONObject("snow"));
    }

    public static class SunTimes extends WeatherParts.Part {
        SunTimes(JSONObject json) {
            super(json);
        }

        public boolean hasSunrise() { return hasNumber("sunrise"); }
        public Date getSunrise() { return date("sunrise"); }
        public boolean hasSunset() { return hasNumber("sunset"); }
        public Date getSunset() { return date("sunset"); }
    }

    public static class RainAmounts extends WeatherParts.Amounts {
        RainAmounts(JSONObject json) {
            super(json);
        }
    }

    public static class SnowAmounts extends WeatherParts.Amounts {
        SnowAmounts(JSONObject json) {
            super(json);
        }
    }
}
