/*
 * Distinguishes a current-conditions lookup from a forecast lookup.
 */
package weather.request;

public enum ForecastType {
	CURRENT,FORECAST
}
