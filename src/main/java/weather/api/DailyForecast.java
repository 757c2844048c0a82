package weather.api;

import org.json.JSONObject;

/**
 * A /data/2.5/forecast/daily reply: one entry a day.
 */
public class DailyForecast extends WeatherParts.Forecast {
    public DailyForecast(JSONObject json) {
        super(json);
    }

    public DailyEntry getEntry(int index) {
        return new DailyEntry(entry(index));
    }

    /**
     * Unlike the other replies, a day gives clouds, wind, rain and snow as plain numbers.
     */
    public static class DailyEntry extends WeatherParts.Entry {
        DailyEntry(JSONObject json) {
            super(json);
        }

        public boolean hasHumidity() { return hasNumber("humidity"); }
        public float getHumidity() { return number("humidity"); }
        public boolean hasPressure() { return hasNumber("pressure"); }
        public float getPressure() { return number("pressure"); }
        public boolean hasClouds() { return hasNumber("clouds"); }
        public float getClouds() { return number("clouds"); }
        public boolean hasWindSpeed() { return hasNumber("speed"); }
        public float getWindSpeed() { return number("speed"); }
        public boolean hasWindDirection() { return hasNumber("deg"); }
        public float getWindDirection() { return number("deg"); }

        /** The day's temperatures, or null when the entry has none. */
        public DailyTemps getTemps() {
            return has("temp") ? new DailyTemps(json.optJSONObject("temp")) : null;
        }

        public boolean hasRain() {
            return hasNumber("rain");
        }

        public DailyRain getRain() {
            return new DailyRain(number("rain"));
        }

        public boolean hasSnow() {
            return hasNumber("snow");
        }

        public DailySnow getSnow() {
            return new DailySnow(number("snow"));
        }

        public static class DailyTemps extends WeatherParts.Part {
            DailyTemps(JSONObject json) {
                super(json);
            }

            public boolean hasMin() { return hasNumber("min"); }
            public float getMin() { return number("min"); }
            public boolean hasMax() { return hasNumber("max"); }
            public float getMax() { return number("max"); }
        }

        /** The day's total is the only figure the reply gives: it stands for both windows. */
        public static class DailyRain extends WeatherParts.Amounts {
            DailyRain(float dayTotal) {
                super(dayTotal, dayTotal);
            }
        }

        public static class DailySnow extends WeatherParts.Amounts {
            DailySnow(float dayTotal) {
                super(dayTotal, dayTotal);
            }
        }
    }
}
