package weather.api;

import org.json.JSONObject;

/**
 * A /data/2.5/forecast reply: the forecast every 3 hours for 5 days.
 */
public class HourlyForecast extends WeatherParts.Forecast {
    public HourlyForecast(JSONObject json) {
        super(json);
    }

    public HourlyEntry getEntry(int index) {
        return new HourlyEntry(entry(index));
    }

    public static class HourlyEntry extends WeatherParts.Reading {
        HourlyEntry(JSONObject json) {
            super(json);
        }

        public boolean hasRain() {
            return has("rain");
        }

        public HourlyRain getRain() {
            return new HourlyRain(json.optJSONObject("rain"));
        }

        public boolean hasSnow() {
            return has("snow");
        }

        public HourlySnow getSnow() {
            return new HourlySnow(json.optJSONObject("snow"));
        }

        public static class HourlyRain extends WeatherParts.Amounts {
            HourlyRain(JSONObject json) {
                super(json);
            }
        }

        public static class HourlySnow extends WeatherParts.Amounts {
            HourlySnow(JSONObject json) {
                super(json);
            }
        }
    }
}
