package weather.request;

/**
 * Operation kinds; the ordinal is stored in the request extras.
 */
public enum OperationType {
	/**
	 * Ordinals are stored in bundles, so append new kinds only; reordering breaks existing
	 * bundles.
	 */
	GET_WEATHER, 
	QUERY_WEATHER,
	GET_TWILIGHT,
	QUERY_NIGHT, 
	AUTO_UPDATE, 
	WEATHER_DATA_REFRESHED,
	MANUAL_UPDATE
}
