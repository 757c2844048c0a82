package weather.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * The parts that the weather service's replies share. Any key may be missing from a reply: a
 * missing one reads as has...() false, and a null object as an empty one.
 */
public final class WeatherParts {
    /** One object of a reply. */
    public abstract static class Part {
        final JSONObject json;

        Part(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        boolean has(String key) {
            return json.optJSONObject(key) != null;
        }

        boolean hasNumber(String key) {
            return !Double.isNaN(json.optDouble(key));
        }

        float number(String key) {
            return (float) json.optDouble(key);
        }

        /** The reply gives times in Unix seconds. */
        Date date(String key) {
            return new Date(json.optLong(key) * 1000L);
        }
    }

    /** A reply that holds entries under "list" and the city they are for. */
    public abstract static class Forecast extends Part {
        Forecast(JSONObject json) {
            super(json);
        }

        public int getEntryCount() {
            JSONArray list = json.optJSONArray("list");
            return list == null ? 0 : list.length();
        }

        JSONObject entry(int index) {
            return json.optJSONArray("list").optJSONObject(index);
        }

        public boolean hasCity() {
            return has("city");
        }

        public City getCity() {
            return new City(json.optJSONObject("city"));
        }
    }

    /** What every reading and forecast entry has: its time and its weather conditions. */
    public abstract static class Entry extends Part {
        Entry(JSONObject json) {
            super(json);
        }

        public boolean hasDateTime() {
            return hasNumber("dt");
        }

        public Date getDateTime() {
            return date("dt");
        }

        public int getConditionCount() {
            JSONArray weather = json.optJSONArray("weather");
            return weather == null ? 0 : weather.length();
        }

        public Condition getCondition(int index) {
            return new Condition(json.optJSONArray("weather").optJSONObject(index));
        }
    }

    /** The current weather or a 3-hourly entry: clouds, main reading and wind as objects. */
    public abstract static class Reading extends Entry {
        Reading(JSONObject json) {
            super(json);
        }

        public boolean hasClouds() {
            return has("clouds");
        }

        public Cloudness getClouds() {
            return new Cloudness(json.optJSONObject("clouds"));
        }

        public boolean hasMainReading() {
            return has("main");
        }

        public TempReading getMainReading() {
            return new TempReading(json.optJSONObject("main"));
        }

        public boolean hasWind() {
            return has("wind");
        }

        public WindReading getWind() {
            return new WindReading(json.optJSONObject("wind"));
        }
    }

    public static class Condition extends Part {
        Condition(JSONObject json) {
            super(json);
        }

        public boolean hasId() {
            return hasNumber("id");
        }

        /** The weather service's condition id, such as 500 for light rain. */
        public int getId() {
            return json.optInt("id");
        }

        public boolean hasIcon() {
            return json.optString("icon", null) != null;
        }

        /** The icon code, such as 10d. */
        public String getIcon() {
            return json.optString("icon");
        }
    }

    public static class Cloudness extends Part {
        Cloudness(JSONObject json) {
            super(json);
        }

        public boolean hasValue() {
            return hasNumber("all");
        }

        /** Cloud cover in %. */
        public float getValue() {
            return number("all");
        }
    }

    /** Temperatures in Kelvin, pressure in hPa, humidity in %. */
    public static class TempReading extends Part {
        TempReading(JSONObject json) {
            super(json);
        }

        public boolean hasTemp() { return hasNumber("temp"); }
        public float getTemp() { return number("temp"); }
        public boolean hasTempMin() { return hasNumber("temp_min"); }
        public float getTempMin() { return number("temp_min"); }
        public boolean hasTempMax() { return hasNumber("temp_max"); }
        public float getTempMax() { return number("temp_max"); }
        public boolean hasPressure() { return hasNumber("pressure"); }
        public float getPressure() { return number("pressure"); }
        public boolean hasHumidity() { return hasNumber("humidity"); }
        public float getHumidity() { return number("humidity"); }
    }

    /** Speed in m/s, direction in degrees. */
    public static class WindReading extends Part {
        WindReading(JSONObject json) {
            super(json);
        }

        public boolean hasSpeed() { return hasNumber("speed"); }
        public float getSpeed() { return number("speed"); }
        public boolean hasDirection() { return hasNumber("deg"); }
        public float getDirection() { return number("deg"); }
    }

    public static class Coordinates extends Part {
        Coordinates(JSONObject json) {
            super(json);
        }

        public boolean hasLatitude() { return hasNumber("lat"); }
        public float getLatitude() { return number("lat"); }
        public boolean hasLongitude() { return hasNumber("lon"); }
        public float getLongitude() { return number("lon"); }
    }

    public static class City extends Part {
        City(JSONObject json) {
            super(json);
        }

        public boolean hasCoordinates() {
            return has("coord");
        }

        public Coordinates getCoordinates() {
            return new Coordinates(json.optJSONObject("coord"));
        }
    }

    /** Rain or snow in mm, over the last or next hour and three hours. */
    public static class Amounts {
        private final float oneHour;
        private final float threeHours;

        Amounts(JSONObject json) {
            this((float) (json == null ? Double.NaN : json.optDouble("1h")),
                    (float) (json == null ? Double.NaN : json.optDouble("3h")));
        }

        Amounts(float oneHour, float threeHours) {
            this.oneHour = oneHour;
            this.threeHours = threeHours;
        }

        public boolean hasOneHour() { return !Float.isNaN(oneHour); }
        public float getOneHour() { return oneHour; }
        public boolean hasThreeHours() { return !Float.isNaN(threeHours); }
        public float getThreeHours() { return threeHours; }
    }
}
