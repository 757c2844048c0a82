/*
 * Holds one parsed weather sample: package-private setters fill the fields, has...() methods tell
 * which ones were filled, and public getters return the raw values boxed as Float. Temperatures
 * arrive in Kelvin. They stay in Kelvin until the caller picks a unit with toImperial() or
 * toMetric(), which rewrite the stored fields in place. The condition has its own set flag,
 * because its default OTHER is also a value a sample can really hold. getIconUri turns the stored
 * icon name into a content URI under the app's provider.
 */
package com.zenrotro.meteotask.core;

import android.net.Uri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import weather.request.WeatherCondition;
import weather.util.TemperatureConverter;

/**
 * One weather sample. Each numeric field starts at a sentinel that means "not set", and its
 * has...() method compares against that sentinel. Most fields use -1000, but humidity and
 * cloudiness use -1, so a real reading equal to its field's sentinel reads as missing.
 */
public class WeatherInfo {
    /**
     * No has...() check exists for the timestamp. A value of 0 only means setTimestamp was never
     * called.
     */
    private long timestamp = 0;
    /**
     * Temperatures are expected in Kelvin until toImperial() or toMetric() runs.
     */
    private float temperature = -1000;
    private float humidity = -1;
    private float minTemp = -1000;
    private float maxTemp = -1000;
    private float pressure = -1000;
    private float windSpeed = -1000;
    private float windDirection = -1000;
    private float cloudiness = -1;
    /**
     * OTHER is both the default and a possible parsed condition, so only conditionSet, not this
     * value, tells whether setCondition ran.
     */
    private WeatherCondition condition = WeatherCondition.OTHER;
    private boolean conditionSet = false;
    /**
     * The empty string is the "not set" marker that hasIconName checks. getIconUri still builds a
     * URI when nothing is set, for a file named just ".png".
     */
    private String iconName = "";
    private float latitude = -1000;
    private float longitude = -1000;
    private float rain1h = -1000;
    private float rain3h = -1000;
    private float snow1h = -1000;
    private float snow3h = -1000;

    WeatherInfo() {
    }

    /**
     * Marks the condition as set whatever WeatherCondition.fromCode returns for the code, so
     * isConditionSet() reports that a code arrived.
     */
    void setCondition(int condition) {
        conditionSet = true;
        this.condition = WeatherCondition.fromCode(condition);
    }

    /**
     * Converts Kelvin temperatures to Fahrenheit rounded to one decimal, and windSpeed by 3.28084
     * (metres to feet). Call it at most once, and never after toMetric(). A second
     * conversion would treat already-converted values as Kelvin.
     */
    public void toImperial() {
        // The "#.#" pattern keeps at most one fraction digit, and HALF_UP rounds ties away from
        // zero. Forcing '.' as the decimal separator makes format() and parse() agree whatever the
        // device locale is.
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        // Unset fields are skipped, so the -1000 sentinel is never converted into a number that
        // hasTemperature() would then treat as a real reading.
        if (hasTemperature()) {
            try {
                // Rounds by formatting to text and parsing back. For example, 300 K converts to
                // 80.33 F, formats as "80.3" and parses to 80.3f.
                temperature = format.parse(format.format(TemperatureConverter.kelvinToFahrenheit(temperature))).floatValue();
            } catch (Exception e) {
                // If the text round trip throws, the unrounded conversion is stored instead. The
                // field is then still converted exactly once.
                temperature = TemperatureConverter.kelvinToFahrenheit(temperature);
            }
        }
        if (hasMaxTemp()) {
            try {
                maxTemp = format.parse(format.format(TemperatureConverter.kelvinToFahrenheit(maxTemp))).floatValue();
            } catch (Exception e) {
                maxTemp = TemperatureConverter.kelvinToFahrenheit(maxTemp);
            }
        }
        if (hasMinTemp()) {
            try {
                minTemp = format.parse(format.format(TemperatureConverter.kelvinToFahrenheit(minTemp))).floatValue();
            } catch (Exception e) {
                minTemp = TemperatureConverter.kelvinToFahrenheit(minTemp);
            }
        }
        if (hasWindSpeed()) {
            // Only the wind speed is scaled, for example 5 becomes about 16.4. Direction, pressure
            // and precipitation keep their units.
            windSpeed *= 3.28084f;
        }
    }

    /**
     * Converts Kelvin temperatures to Celsius rounded to one decimal, so 293.15 K becomes 20.0.
     * The wind speed is left unchanged. Same once-only rule as toImperial().
     */
    public void toMetric() {
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        // The same sentinel guard as in toImperial() keeps unset temperatures at -1000.
        if (hasTemperature()) {
            try {
                temperature = format.parse(format.format(TemperatureConverter.kelvinToCelsius(temperature))).floatValue();
            } catch (Exception e) {
                temperature = TemperatureConverter.kelvinToCelsius(temperature);
            }
        }
        if (hasMaxTemp()) {
            try {
                maxTemp = format.parse(format.format(TemperatureConverter.kelvinToCelsius(maxTemp))).floatValue();
            } catch (Exception e) {
                maxTemp = TemperatureConverter.kelvinToCelsius(maxTemp);
            }
        }
        if (hasMinTemp()) {
            try {
                minTemp = format.parse(format.format(TemperatureConverter.kelvinToCelsius(minTemp))).floatValue();
            } catch (Exception e) {
                minTemp = TemperatureConverter.kelvinToCelsius(minTemp);
            }
        }
    }

    public boolean hasSnow1h() {
        return snow1h != -1000;
    }

    public boolean hasSnow3h() {
        return snow3h != -1000;
    }

    public boolean hasTemperature() {
        return temperature != -1000;
    }

    public boolean hasMaxTemp() {
        return maxTemp != -1000;
    }

    public boolean hasMinTemp() {
        return minTemp != -1000;
    }

    public boolean hasWindDirection() {
        return windDirection != -1000;
    }

    public boolean hasWindSpeed() {
        return windSpeed != -1000;
    }

    void setCloudiness(float cloudiness) {
        this.cloudiness = cloudiness;
    }


    void setHumidity(float speed) {
        humidity = speed;
    }

    void setIconName(String iconName) {
        this.iconName = iconName;
    }

    void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setRain1h(float rain1h) {
        this.rain1h = rain1h;
    }

    public void setRain3h(float rain3h) {
        this.rain3h = rain3h;
    }

    public void setSnow1h(float snow1h) {
        this.snow1h = snow1h;
    }

    public void setSnow3h(float snow3h) {
        this.snow3h = snow3h;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    void setMaxTemp(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    void setMinTemp(float minTemp) {
        this.minTemp = minTemp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setWindDirection(float windDirection) {
        this.windDirection = windDirection;
    }

    void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    /**
     * Returns the field autoboxed, never null. A caller that skips hasCloudiness() sees the -1
     * sentinel as if it were a reading.
     */
    public Float getCloudiness() {
        return cloudiness;
    }

    public WeatherCondition getCondition() {
        return condition;
    }

    public Float getHumidity() {
        return humidity;
    }

    public Uri getIconUri() {
        // The name is inserted without escaping. For example, a name of "sun" gives a path ending
        // in "/sun.png" under the app's provider authority.
        return Uri.parse("content://com.zenrotro.meteotask.provider/" + iconName + ".png");
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public Float getPressure() {
        return pressure;
    }

    public Float getRain1h() {
        return rain1h;
    }

    public Float getRain3h() {
        return rain3h;
    }

    public Float getSnow1h() {
        return snow1h;
    }

    public Float getSnow3h() {
        return snow3h;
    }

    /**
     * The value is in Kelvin, Fahrenheit or Celsius depending on which conversion, if any, has
     * run. The object keeps no record of the unit.
     */
    public Float getTemperature() {
        return temperature;
    }

    public Float getMaxTemp() {
        return maxTemp;
    }

    public Float getMinTemp() {
        return minTemp;
    }

    public Float getWindDirection() {
        return windDirection;
    }

    public Float getWindSpeed() {
        return windSpeed;
    }

    public boolean hasCloudiness() {
        return cloudiness != -1;
    }

    public boolean isConditionSet() {
        return conditionSet;
    }

    public boolean hasHumidity() {
        return humidity != -1;
    }

    public boolean hasIconName() {
        return !iconName.equals("");
    }

    public boolean hasCoordinates() {
        // Coordinates count as present only when both are set.
        return latitude != -1000 && longitude != -1000;
    }

    public boolean hasPressure() {
        return pressure != -1000;
    }

    public boolean hasRain1h() {
        return rain1h != -1000;
    }

    public boolean hasRain3h() {
        return rain3h != -1000;
    }
}
