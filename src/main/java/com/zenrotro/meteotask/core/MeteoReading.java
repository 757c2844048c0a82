package com.zenrotro.meteotask.core;

import android.net.Uri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import weather.request.WeatherCondition;

import static weather.util.TemperatureConverter.kelvinToCelsius;
import static weather.util.TemperatureConverter.kelvinToFahrenheit;

/**
 * One weather reading. Each value has a "not set" sentinel that the matching has method checks,
 * and getters return the sentinel unchanged, so call has first.
 */
public class MeteoReading {
    private float temperature;
    private float rainfall;
    private float temperatureMin;
    private float temperatureMax;
    private float humidity;
    private float height;
    private float windGust;
    private float windDirection;
    private WeatherCondition weatherType;
    private boolean typeSet;
    private String iconName;
    private float feelsLikeMin;
    private float feelsLikeMax;
    private long timeFrom;
    private long timeTo;
    private long timeUpdated;
    private float uvIndex;
    private float cloudiness;
    private float dewPoint;
    private float snowHeight;
    private float feelsLike;
    private float windChill;

    // -1000 (or -1 for rainfall and wind direction) marks a value as not set
    MeteoReading() {
        temperature = -1000;
        rainfall = -1;
        temperatureMin = -1000;
        temperatureMax = -1000;
        humidity = -1000;
        height = -1000;
        windGust = -1000;
        windDirection = -1;
        weatherType = WeatherCondition.OTHER;
        typeSet = false;
        // An empty icon name means no icon. The name must not be null, because hasIconName calls
        // equals on it.
        iconName = "";
        feelsLikeMin = -1000;
        feelsLikeMax = -1000;
        // timeFrom and timeTo stay at their default 0, which hasTimeFrom and hasTimeTo treat as
        // unset.
        timeUpdated = 0;
        uvIndex = -1000;
        cloudiness = -1000;
        dewPoint = -1000;
        snowHeight = -1000;
        feelsLike = -1000;
        windChill = -1000;
    }

    void setWeatherType(int code) {
        // typeSet separates a real code from the OTHER default.
        typeSet = true;
        weatherType = WeatherCondition.fromCode(code);
    }

    /**
     * Converts in place: set temperatures go from Kelvin to Fahrenheit, rounded to one decimal,
     * and height is scaled by feet per metre. A second call would convert again. Feels-like range,
     * dew point and the other fields are left unchanged.
     */
    public void roundToOneDecimal() {
        // "#.#" with HALF_UP keeps at most one decimal. For example 80.36 prints as "80.4" and
        // 68.0 prints as "68".
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        // Forcing '.' lets Float.valueOf parse the text in any default locale, which might
        // otherwise print a comma separator.
        formatSymbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(formatSymbols);
        if (hasTemperature()) {
            try {
                temperature = Float.valueOf(df.format(kelvinToFahrenheit(temperature)));
            } catch (NumberFormatException e) {
                temperature = kelvinToFahrenheit(temperature);
            }
        }
        if (hasTemperatureMax()) {
            try {
                temperatureMax = Float.valueOf(df.format(kelvinToFahrenheit(temperatureMax)));
            } catch (NumberFormatException e) {
                temperatureMax = kelvinToFahrenheit(temperatureMax);
            }
        }
        if (hasTemperatureMin()) {
            try {
                temperatureMin = Float.valueOf(df.format(kelvinToFahrenheit(temperatureMin)));
            } catch (NumberFormatException e) {
                temperatureMin = kelvinToFahrenheit(temperatureMin);
            }
        }
        if (hasHeight()) {
            // Height is scaled but not rounded.
            height = height * 3.28084f;
        }
        if (hasFeelsLike()) {
            try {
                feelsLike = Float.valueOf(df.format(kelvinToFahrenheit(feelsLike)));
            } catch (NumberFormatException e) {
                feelsLike = kelvinToFahrenheit(feelsLike);
            }
        }
        if (hasWindChill()) {
            try {
                windChill = Float.valueOf(df.format(kelvinToFahrenheit(windChill)));
            } catch (NumberFormatException e) {
                windChill = kelvinToFahrenheit(windChill);
            }
        }
    }

    /**
     * Like roundToOneDecimal but to Celsius, and without touching height. The text is parsed back
     * with the same format, so the separator always matches.
     */
    public void roundToOneDecimalParsed() {
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(formatSymbols);
        if (hasTemperature()) {
            try {
                temperature = df.parse(df.format(kelvinToCelsius(temperature))).floatValue();
            } catch (Exception e) {
                temperature = kelvinToCelsius(temperature);
            }
        }
        if (hasTemperatureMax()) {
            try {
                temperatureMax = df.parse(df.format(kelvinToCelsius(temperatureMax))).floatValue();
            } catch (Exception e) {
                temperatureMax = kelvinToCelsius(temperatureMax);
            }
        }
        if (hasTemperatureMin()) {
            try {
                temperatureMin = df.parse(df.format(kelvinToCelsius(temperatureMin))).floatValue();
            } catch (Exception e) {
                temperatureMin = kelvinToCelsius(temperatureMin);
            }
        }
        if (hasFeelsLike()) {
            try {
                feelsLike = df.parse(df.format(kelvinToCelsius(feelsLike))).floatValue();
            } catch (Exception e) {
                feelsLike = kelvinToCelsius(feelsLike);
            }
        }
        if (hasWindChill()) {
            try {
                windChill = df.parse(df.format(kelvinToCelsius(windChill))).floatValue();
            } catch (Exception e) {
                windChill = kelvinToCelsius(windChill);
            }
        }
    }

    public boolean hasWindChill() {
        // Exact float comparison works because the sentinel is assigned directly, never computed.
        return windChill != -1000;
    }

    public boolean hasRainfall() {
        return rainfall != -1;
    }

    public boolean hasIconName() {
        return !iconName.equals("");
    }

    public boolean hasFeelsLikeRange() {
        return feelsLikeMin != -1000 && feelsLikeMax != -1000;
    }

    public boolean hasHumidity() {
        return humidity != -1000;
    }

    public boolean hasUvIndex() {
        return uvIndex != -1000;
    }

    public boolean hasCloudiness() {
        return cloudiness != -1000;
    }

    public boolean hasDewPoint() {
        return dewPoint != -1000;
    }

    public boolean hasSnowHeight() {
        return snowHeight != -1000;
    }

    public boolean hasTimeFrom() {
        return timeFrom != 0;
    }

    public boolean hasTimeTo() {
        return timeTo != 0;
    }

    public boolean hasTemperature() {
        return temperature != -1000;
    }

    public boolean hasTemperatureMax() {
        return temperatureMax != -1000;
    }

    public boolean hasTemperatureMin() {
        return temperatureMin != -1000;
    }

    public boolean hasTimeUpdated() {
        return timeUpdated != 0;
    }

    public boolean hasWindGust() {
        return windGust != -1000;
    }

    public boolean hasHeight() {
        return height != -1000;
    }

    void setWindDirection(float windDirection) {
        this.windDirection = windDirection;
    }

    public void setFeelsLike(float feelsLike) {
        this.feelsLike = feelsLike;
    }

    public void setWindChill(float windChill) {
        this.windChill = windChill;
    }

    void setRainfall(float rainfall) {
        this.rainfall = rainfall;
    }

    void setIconName(String iconName) {
        this.iconName = iconName;
    }

    void setFeelsLikeMin(float feelsLikeMin) {
        this.feelsLikeMin = feelsLikeMin;
    }

    void setFeelsLikeMax(float feelsLikeMax) {
        this.feelsLikeMax = feelsLikeMax;
    }

    void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setUvIndex(float uvIndex) {
        this.uvIndex = uvIndex;
    }

    public void setCloudiness(float cloudiness) {
        this.cloudiness = cloudiness;
    }

    public Float getWindDirection() {
        return windDirection;
    }

    public void setDewPoint(float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public boolean hasWindDirection() {
        return windDirection != -1;
    }

    public WeatherCondition getWeatherType() {
        return weatherType;
    }

    public void setSnowHeight(float snowHeight) {
        this.snowHeight = snowHeight;
    }

    public boolean isTypeSet() {
        return typeSet;
    }

    public Float getFeelsLike() {
        return feelsLike;
    }

    void setTimeFrom(long timeFrom) {
        this.timeFrom = timeFrom;
    }

    public boolean hasFeelsLike() {
        return feelsLike != -1000;
    }

    public Float getWindChill() {
        return windChill;
    }

    void setTimeTo(long timeTo) {
        this.timeTo = timeTo;
    }

    public Float getRainfall() {
        return rainfall;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public Uri getIconUri() {
        // The last path segment is the icon name plus ".png", which the provider opens as an
        // asset. An icon "sun" ends in /sun.png, and an empty name gives /.png.
        return Uri.parse("content://com.zenrotro.meteotask.provider/"+iconName+".png");
    }

    void setTemperatureMax(float temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public Float getFeelsLikeMin() {
        return feelsLikeMin;
    }

    void setTemperatureMin(float temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    public Float getFeelsLikeMax() {
        return feelsLikeMax;
    }

    void setTimeUpdated(long timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    public Float getHumidity() {
        return humidity;
    }

    void setWindGust(float windGust) {
        this.windGust = windGust;
    }

    public Float getUvIndex() {
        return uvIndex;
    }

    void setHeight(float height) {
        this.height = height;
    }

    public Float getCloudiness() {
        return cloudiness;
    }

    public Float getDewPoint() {
        return dewPoint;
    }

    public Float getSnowHeight() {
        return snowHeight;
    }

    /**
     * Divides by 1000 with truncation, so 1999 gives 1. An unset 0 stays 0.
     */
    public Long getTimeFrom() {
        return timeFrom / 1000;
    }

    public Long getTimeTo() {
        return timeTo / 1000;
    }

    public Float getTemperature() {
        return temperature;
    }

    public Float getTemperatureMax() {
        return temperatureMax;
    }

    public Float getTemperatureMin() {
        return temperatureMin;
    }

    public Long getTimeUpdated() {
        return timeUpdated / 1000;
    }

    public Float getWindGust() {
        return windGust;
    }

    public Float getHeight() {
        return height;
    }
}
