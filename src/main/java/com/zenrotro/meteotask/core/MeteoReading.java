/*
 * Holds one weather reading as plain fields. Every field starts at a sentinel and a matching
 * has-check compares against it. Package-private setters fill the fields, and toImperial or
 * toMetric then convert the Kelvin temperatures in place. Getters return the raw stored values,
 * sentinel included, so callers check the has-method first.
 */
package com.zenrotro.meteotask.core;

import android.net.Uri;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import weather.request.WeatherCondition;

import static weather.util.TemperatureConverter.kelvinToCelsius;
import static weather.util.TemperatureConverter.kelvinToFahrenheit;

public class MeteoReading {
    private float temperature;
    private float humidity;
    private float temperatureMin;
    private float temperatureMax;
    private float pressure;
    private float windSpeed;
    private float windDirection;
    private float cloudiness;
    private WeatherCondition weatherType;
    /**
     * Only setWeatherType sets this, which tells a code that maps to OTHER apart from the default
     * OTHER.
     */
    private boolean typeSet;
    private String iconName;
    private float latitude;
    private float longitude;
    /**
     * Sunrise, sunset and timeUpdated use 0 as unset, and their getters divide by 1000.
     */
    private long sunrise;
    private long sunset;
    private long timeUpdated;
    private float rain1h;
    private float rain3h;
    private float snow1h;
    private float snow3h;
    private float dewPoint;
    private float feelsLike;

    // -1000 (or -1 for humidity and cloudiness) marks a value as not set
    MeteoReading() {
        temperature = -1000;
        humidity = -1;
        temperatureMin = -1000;
        temperatureMax = -1000;
        pressure = -1000;
        windSpeed = -1000;
        windDirection = -1000;
        cloudiness = -1;
        weatherType = WeatherCondition.OTHER;
        typeSet = false;
        iconName = "";
        latitude = -1000;
        longitude = -1000;
        // sunrise and sunset stay at their default 0, which hasSunrise and hasSunset treat as
        // unset.
        timeUpdated = 0;
        rain1h = -1000;
        rain3h = -1000;
        snow1h = -1000;
        snow3h = -1000;
        dewPoint = -1000;
        feelsLike = -1000;
    }

    void setWeatherType(int code) {
        typeSet = true;
        weatherType = WeatherCondition.fromCode(code);
    }

    /**
     * Converts in place: set temperatures go from Kelvin to Fahrenheit, rounded to one decimal,
     * and the wind speed is scaled by feet per metre. A second call would convert again.
     * Coordinates, rain, snow and the other fields are left unchanged.
     */
    public void toImperial() {
        DecimalFormat df = new DecimalFormat("#.#");
        // One decimal, rounded half up, with '.' as the separator whatever the locale, so
        // Float.valueOf can read the text back. For example, 68.25 becomes "68.3" and then 68.3f.
        df.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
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
        if (hasWindSpeed()) {
            // The wind speed is scaled but not rounded.
            windSpeed = windSpeed * 3.28084f;
        }
        if (hasDewPoint()) {
            try {
                dewPoint = Float.valueOf(df.format(kelvinToFahrenheit(dewPoint)));
            } catch (NumberFormatException e) {
                dewPoint = kelvinToFahrenheit(dewPoint);
            }
        }
        if (hasFeelsLike()) {
            try {
                feelsLike = Float.valueOf(df.format(kelvinToFahrenheit(feelsLike)));
            } catch (NumberFormatException e) {
                feelsLike = kelvinToFahrenheit(feelsLike);
            }
        }
    }

    /**
     * Like toImperial but to Celsius, and without touching the wind speed. The text is parsed back
     * with the same format, so the separator always matches.
     */
    public void toMetric() {
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(formatSymbols);
        // Assumes temperatures are still Kelvin; after toImperial this would treat Fahrenheit
        // values as Kelvin.
        if (hasTemperature()) {
            try {
                // DecimalFormat.parse gives a Long for whole results such as "20", so floatValue
                // handles both Long and Double.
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
        if (hasDewPoint()) {
            try {
                dewPoint = df.parse(df.format(kelvinToCelsius(dewPoint))).floatValue();
            } catch (Exception e) {
                dewPoint = kelvinToCelsius(dewPoint);
            }
        }
        if (hasFeelsLike()) {
            try {
                feelsLike = df.parse(df.format(kelvinToCelsius(feelsLike))).floatValue();
            } catch (Exception e) {
                feelsLike = kelvinToCelsius(feelsLike);
            }
        }
    }

    public boolean hasFeelsLike() {
        return feelsLike != -1000;
    }

    public boolean hasHumidity() {
        return humidity != -1;
    }

    public boolean hasIconName() {
        // iconName must not be null, or this equals call throws.
        return !iconName.equals("");
    }

    public boolean hasCoordinates() {
        // Both coordinates must be set; one alone does not count.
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

    public boolean hasSnow1h() {
        return snow1h != -1000;
    }

    public boolean hasSnow3h() {
        return snow3h != -1000;
    }

    public boolean hasSunrise() {
        return sunrise != 0;
    }

    public boolean hasSunset() {
        return sunset != 0;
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

    public boolean hasWindDirection() {
        return windDirection != -1000;
    }

    public boolean hasWindSpeed() {
        return windSpeed != -1000;
    }

    void setCloudiness(float cloudiness) {
        this.cloudiness = cloudiness;
    }

    public void setDewPoint(float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public void setFeelsLike(float feelsLike) {
        this.feelsLike = feelsLike;
    }

    void setHumidity(float humidity) {
        this.humidity = humidity;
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

    public Float getCloudiness() {
        return cloudiness;
    }

    public void setSnow1h(float snow1h) {
        this.snow1h = snow1h;
    }

    public boolean hasCloudiness() {
        return cloudiness != -1;
    }

    public WeatherCondition getWeatherType() {
        return weatherType;
    }

    public void setSnow3h(float snow3h) {
        this.snow3h = snow3h;
    }

    public boolean isTypeSet() {
        return typeSet;
    }

    public Float getDewPoint() {
        return dewPoint;
    }

    void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public boolean hasDewPoint() {
        return dewPoint != -1000;
    }

    public Float getFeelsLike() {
        return feelsLike;
    }

    void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public Float getHumidity() {
        return humidity;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public Uri getIconUri() {
        // For icon name "10d" this gives a URI whose last segment is "10d.png", the asset name the
        // provider opens. An empty name gives ".png".
        return Uri.parse("content://com.zenrotro.meteotask.provider/"+iconName+".png");
    }

    void setTemperatureMax(float temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public Float getLatitude() {
        return latitude;
    }

    void setTemperatureMin(float temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    public Float getLongitude() {
        return longitude;
    }

    void setTimeUpdated(long timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    public Float getPressure() {
        return pressure;
    }

    void setWindDirection(float windDirection) {
        this.windDirection = windDirection;
    }

    public Float getRain1h() {
        return rain1h;
    }

    void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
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

    public Long getSunrise() {
        // Integer division on the stored long, so 1500 gives 1, and an unset 0 gives 0.
        return sunrise / 1000;
    }

    public Long getSunset() {
        return sunset / 1000;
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

    public Float getWindDirection() {
        return windDirection;
    }

    public Float getWindSpeed() {
        return windSpeed;
    }
}
