/*
 * Converts Kelvin readings to Celsius or Fahrenheit; 273.15 K gives 0 °C and about 32 °F.
 */
package weather.util;

public class TemperatureConverter
{
    public static float kelvinToCelsius(float kelvin)
    {
        return kelvin - 273.15f;
    }

    public static float kelvinToFahrenheit(float kelvin)
    {
        return (kelvin * 9f / 5f) - 459.67f;
    }
}
