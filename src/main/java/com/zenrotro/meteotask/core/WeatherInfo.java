package com.zenrotro.meteotask.core;

import android.net.Uri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import weather.request.WeatherCondition;
import weather.util.TemperatureConverter;

/**
 * One weather sample. Each numeric field starts at a sentinel that means "not set", and its
 * has...() method compares against that sentinel. Most fields use -1000, but windSpeed and
 * precipitation use -1, so a real reading equal to its field's sentinel reads as missing.
 */
public class WeatherInfo {
    private long timestamp = 0;
    /**
     * Temperatures are expected in Kelvin until convertToDisplay() or convertToStorage() runs.
     */
    private float temperature = -1000;
    private float windSpeed = -1;
    private float minTemp = -1000;
    private float maxTemp = -1000;
    private float windGust = -1000;
    private float altitude = -1000;
    private float visibility = -1000;
    private float precipitation = -1;
    private WeatherCondition condition = WeatherCondition.OTHER;
    /**
     * Separates an explicitly received OTHER from the default OTHER.
     */
    private boolean conditionSet = false;
    private String iconName = "";
    private float windU = -1000;
    private float windV = -1000;
    private float humidity = -1000;
    private float cloudCover = -1000;
    private float pressure = -1000;
    private float dewPoint = -1000;

    WeatherInfo() {
    }

    void setCondition(int condition) {
        conditionSet = true;
        // Setting any code marks the condition as set, even if fromCode maps it to OTHER.
        this.condition = WeatherCondition.fromCode(condition);
    }

    /**
     * Converts Kelvin temperatures to Fahrenheit rounded to one decimal, and altitude by 3.28084
     * (metres to feet). Call it at most once, and never after convertToStorage(). A second
     * conversion would treat already-converted values as Kelvin.
     */
    public void convertToDisplay() {
        // The formatter rounds HALF_UP to one decimal. It forces '.' as separator so parse() reads
        // back exactly what format() wrote in any locale. For example, 300 K gives 80.33 F, then
        // "80.3", then 80.3f.
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        if (hasTemperature()) {
            try {
                temperature = format.parse(format.format(TemperatureConverter.kelvinToFahrenheit(temperature))).floatValue();
            } catch (Exception e) {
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
        if (hasAltitude()) {
            altitude *= 3.28084f;
        }
    }

    /**
     * Converts Kelvin temperatures to Celsius rounded to one decimal, so 293.15 K becomes 20.0.
     * Altitude is left unchanged. Same once-only rule as convertToDisplay().
     */
    public void convertToStorage() {
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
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

    public boolean hasPressure() {
        return pressure != -1000;
    }

    public boolean hasDewPoint() {
        return dewPoint != -1000;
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

    public boolean hasVisibility() {
        return visibility != -1000;
    }

    public boolean hasAltitude() {
        return altitude != -1000;
    }

    void setPrecipitation(float precipitation) {
        this.precipitation = precipitation;
    }


    void setWindSpeed(float speed) {
        windSpeed = speed;
    }

    void setIconName(String iconName) {
        this.iconName = iconName;
    }

    void setWindU(float windU) {
        this.windU = windU;
    }

    void setWindV(float windV) {
        this.windV = windV;
    }

    void setWindGust(float gust) {
        windGust = gust;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setCloudCover(float cloudCover) {
        this.cloudCover = cloudCover;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setDewPoint(float dewPoint) {
        this.dewPoint = dewPoint;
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

    void setVisibility(float visibility) {
        this.visibility = visibility;
    }

    void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    /**
     * Getters return the sentinel when a field is unset, so check the matching has...() method
     * first.
     */
    public Float getPrecipitation() {
        return precipitation;
    }

    public WeatherCondition getCondition() {
        return condition;
    }

    public Float getWindSpeed() {
        return windSpeed;
    }

    public Uri getIconUri() {
        // Check hasIconName() before building the icon URI.
        return Uri.parse("content://com.zenrotro.meteotask.provider/" + iconName + ".png");
    }

    public Float getWindU() {
        return windU;
    }

    public Float getWindV() {
        return windV;
    }

    public Float getWindGust() {
        return windGust;
    }

    public Float getHumidity() {
        return humidity;
    }

    public Float getCloudCover() {
        return cloudCover;
    }

    public Float getPressure() {
        return pressure;
    }

    public Float getDewPoint() {
        return dewPoint;
    }

    public Float getTemperature() {
        return temperature;
    }

    public Float getMaxTemp() {
        return maxTemp;
    }

    public Float getMinTemp() {
        return minTemp;
    }

    public Float getVisibility() {
        return visibility;
    }

    public Float getAltitude() {
        return altitude;
    }

    public boolean hasPrecipitation() {
        return precipitation != -1;
    }

    public boolean isConditionSet() {
        return conditionSet;
    }

    public boolean hasWindSpeed() {
        return windSpeed != -1;
    }

    public boolean hasIconName() {
        return !iconName.equals("");
    }

    public boolean hasWind() {
        // Wind counts as present only when both components are set.
        return windU != -1000 && windV != -1000;
    }

    public boolean hasWindGust() {
        return windGust != -1000;
    }

    public boolean hasHumidity() {
        return humidity != -1000;
    }

    public boolean hasCloudCover() {
        return cloudCover != -1000;
    }
}
