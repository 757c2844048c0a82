/*
 * Holds one weather reading. Each field starts at a sentinel value, setters fill it in, and
 * has-methods compare each field to its sentinel. Getters return the stored value boxed as a
 * Float, sentinel included, so callers check the matching has-method first. toImperial and
 * toMetric rewrite the temperatures in place from Kelvin, rounded to one decimal. Most setters are
 * package-private, so instances are filled by code in this package; the rain and snow setters are
 * public.
 */
package com.zenrotro.meteotask.core;

import android.net.Uri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import weather.util.TemperatureConverter;
import weather.request.WeatherCondition;

public class WeatherSnapshot {
    // -1000 (or -1 for humidity and cloudiness) marks a value that was never set
    private long timestamp = 0;
    private float humidity = -1;
    private float temperatureMin = -1000;
    private float temperatureMax = -1000;
    private float pressure = -1000;
    private float windSpeed = -1000;
    private float windDirection = -1000;
    private float cloudiness = -1;
    private WeatherCondition condition;
    /**
     * Lets callers tell a condition decoded by setConditionCode apart from the OTHER default that
     * the constructor assigns.
     */
    private boolean conditionSet = false;
    /**
     * The empty string is the unset marker that hasIconName tests for.
     */
    private String iconName = "";
    private float latitude = -1000;
    private float longitude = -1000;
    private float rain1h = -1000;
    private float rain3h = -1000;
    private float snow1h = -1000;
    private float snow3h = -1000;

    WeatherSnapshot() {
        // Gives getCondition a non-null value before any code arrives, while conditionSet stays
        // false.
        condition = WeatherCondition.OTHER;
    }

    void setConditionCode(int code) {
        conditionSet = true;
        condition = WeatherCondition.fromCode(code);
    }

    /**
     * Expects temperatures in Kelvin and the wind speed in meters. Nothing records the current unit, so
     * a second call, or a call after toMetric, converts again.
     */
    public void toImperial() {
        // Formatting and then parsing rounds to one decimal, half-up. Fixing the decimal separator
        // to '.' makes the text independent of the locale's separator. For example, a converted
        // 21.86 becomes "21.9" and is stored as 21.9f.
        DecimalFormat formatK2F = new DecimalFormat("#.#");
        formatK2F.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols symbolsK2F = new DecimalFormatSymbols();
        symbolsK2F.setDecimalSeparator('.');
        formatK2F.setDecimalFormatSymbols(symbolsK2F);

        // The sentinel check keeps -1000 from being converted into a number that would no longer
        // read as unset.
        if (hasTemperatureMax()) {
            try {
                temperatureMax = formatK2F.parse(formatK2F.format(TemperatureConverter.kelvinToFahrenheit(temperatureMax))).floatValue();
            }catch (Exception e) {
                // If formatting or parsing throws, the converted value is stored without rounding.
                temperatureMax = TemperatureConverter.kelvinToFahrenheit(temperatureMax);
            }
        }

        if (hasTemperatureMin()) {
            try {
                temperatureMin = formatK2F.parse(formatK2F.format(TemperatureConverter.kelvinToFahrenheit(temperatureMin))).floatValue();
            }catch (Exception e) {
                temperatureMin = TemperatureConverter.kelvinToFahrenheit(temperatureMin);
            }
        }

        // meters to feet
        if (hasWindSpeed())
            windSpeed *= 3.28084f;
    }

    /**
     * The wind speed is left in meters here; only temperatures change.
     */
    public void toMetric() {
        // Uses the same one-decimal half-up round trip as toImperial, applied to the Celsius
        // conversion. Each call builds its own formatter, so the two methods share no formatting
        // state.
        DecimalFormat formatK2C = new DecimalFormat("#.#");
        formatK2C.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols symbolsK2C = new DecimalFormatSymbols();
        symbolsK2C.setDecimalSeparator('.');
        formatK2C.setDecimalFormatSymbols(symbolsK2C);

        if (hasTemperatureMax()) {
            try {
                temperatureMax = formatK2C.parse(formatK2C.format(TemperatureConverter.kelvinToCelsius(temperatureMax))).floatValue();
            }catch (Exception e) {
                // Falls back to the unrounded Celsius value when the round trip throws.
                temperatureMax = TemperatureConverter.kelvinToCelsius(temperatureMax);
            }
        }

        if (hasTemperatureMin()) {
            try {
                temperatureMin = formatK2C.parse(formatK2C.format(TemperatureConverter.kelvinToCelsius(temperatureMin))).floatValue();
            }catch (Exception e) {
                temperatureMin = TemperatureConverter.kelvinToCelsius(temperatureMin);
            }
        }
    }

    /**
     * A real value equal to the sentinel reads as unset, so setSnow3h(-1000) leaves hasSnow3h
     * false.
     */
    public boolean hasSnow3h() {return snow3h != -1000;}
    public boolean hasTemperatureMax(){return temperatureMax != -1000;}
    public boolean hasTemperatureMin(){return temperatureMin != -1000;}
    public boolean hasWindDirection(){return windDirection != -1000;}
    public boolean hasWindSpeed(){return windSpeed != -1000;}
    public boolean hasCloudiness() {
        return cloudiness != -1;
    }
    public boolean isConditionSet() {
        return conditionSet;
    }
    public boolean hasHumidity() {
        // Humidity and cloudiness use -1 rather than -1000 as their sentinel, so a stored -1 means
        // unset.
        return humidity != -1;
    }
    public boolean hasIconName() {return !iconName.equals("");}
    /**
     * Both coordinates must be set; a snapshot with only a latitude reports no coordinates.
     */
    public boolean hasCoordinates() {return latitude != -1000 && longitude != -1000;}
    public boolean hasPressure() {return pressure != -1000;}
    public boolean hasRain1h() {return rain1h != -1000;}
    public boolean hasRain3h() {return rain3h != -1000;}
    public boolean hasSnow1h() {return snow1h != -1000;}

    void setCloudiness(float cloudiness) {
        this.cloudiness = cloudiness;
    }
    void setHumidity(float humidity) {
        this.humidity = humidity;
    }
    void setIconName(String iconName) {this.iconName = iconName;}
    void setLatitude(float latitude){this.latitude = latitude;}
    void setLongitude(float longitude){this.longitude = longitude;}
    void setPressure(float pressure){this.pressure = pressure;}
    public void setRain1h(float rain1h){this.rain1h = rain1h;}
    public void setRain3h(float rain3h){this.rain3h = rain3h;}
    public void setSnow1h(float snow1h){this.snow1h = snow1h;}
    public void setSnow3h(float snow3h){this.snow3h = snow3h;}
    void setTemperatureMax(float temperatureMax){this.temperatureMax = temperatureMax;}
    void setTemperatureMin(float temperatureMin){this.temperatureMin = temperatureMin;}
    void setTimestamp(long timestamp) {this.timestamp = timestamp;}
    void setWindDirection(float windDirection){this.windDirection = windDirection;}
    void setWindSpeed(float windSpeed){this.windSpeed = windSpeed;}

    /**
     * Returns -1 when cloudiness was never set, so check hasCloudiness first.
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
    public Uri getIconUri() { return Uri.parse("content://com.zenrotro.meteotask.provider/" + iconName + ".png"); }
    public Float getLatitude(){return latitude;}
    public Float getLongitude(){return longitude;}
    public Float getPressure(){return pressure;}
    public Float getRain1h(){return rain1h;}
    public Float getRain3h(){return rain3h;}
    public Float getSnow1h(){return snow1h;}
    public Float getSnow3h(){return snow3h;}
    /**
     * After toImperial or toMetric, this returns the converted, rounded value rather than Kelvin.
     */
    public Float getTemperatureMax(){return temperatureMax;}
    public Float getTemperatureMin(){return temperatureMin;}
    public Float getWindDirection(){return windDirection;}
    /**
     * Returns feet per unit time after toImperial and meters otherwise, or -1000 when unset.
     */
    public Float getWindSpeed(){return windSpeed;}
}
