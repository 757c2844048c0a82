package weather.util;

/**
 * Computes sunset and sunrise times for the specified location and date.
 */
public class SunCalculator
{
	public static class SunTimes
	{
		public long sunset;
		public long sunrise;
		public int dayState;
	}

	/**
	 * altitude goes straight into Math.sin, so it is an angle in radians; getSunTimes passes 0.
	 * lat and lon are in degrees. Returns null before the reference instant.
	 */
	public SunTimes computeSunTimes(final long now, final double lat, final double lon, final float altitude) {
		if (now < 946728000000L) // 1.1.2000, 12:00 UTC
			return null;
		final SunTimes st = new SunTimes();
		// 8.64e7 ms per day, e.g. 36 hours after the reference gives j = 1.5.
		final float j = (now - 946728000000L) / 8.64e7f; // days since 1.1.2000, 12:00 UTC
		// mean anomaly
		final float m = M1 * j + M0;
		// ecliptic longitude: mean anomaly plus equation of the center, perihelion and 180 degrees
		final float lambda = (float)(Math.sin(m) * Q1 + m + Math.sin(m * 2.0f) * Q2 + Math.sin(m * 3.0f) * Q3) + I + (float)Math.PI;
		// Sun's mean solar noon
		final double jNoon = Math.round(j - 9.0e-4f + lon / 360.0) + 9.0e-4f - lon / 360.0 + 0.0053f * Math.sin(m) - 0.0069f * Math.sin(2.0f * lambda);
		// sin(declination)
		final double sdecl = Math.sin(lambda) * Math.sin(E);
		// declination
		final double decl = Math.asin(sdecl);
		final double phi = DEG_TO_RAD * lat;
		// hour angle
		final double hra = (Math.sin(altitude) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
		// A sunrise and sunset of -1 mark days that have neither.
		if (hra >= 1.0) { // polar night, no sunrise/sunset
			st.dayState = 1;
			st.sunset = -1L;
			st.sunrise = -1L;
			return st;
		}
		if (hra <= -1.0) { // polar day, no sunrise/sunset
			st.dayState = 0;
			st.sunset = -1L;
			st.sunrise = -1L;
			return st;
		}
		// h is half the daylight span as a fraction of a day, e.g. hra = 0 gives 0.25, placing
		// sunrise and sunset six hours either side of noon.
		final float h = (float)(Math.acos(hra) / TWOPI);
		st.sunset = Math.round((jNoon + h) * 8.64e7) + 946728000000L;
		st.sunrise = Math.round((jNoon - h) * 8.64e7) + 946728000000L;
		// dayState 0 means day and 1 means night, matching the polar cases.
		if ((st.sunrise < now) && (st.sunset > now)) st.dayState = 0; // day
		else st.dayState = 1; // night
		return st;
	}

	public SunTimes getSunTimes(final long now, final double lat, final double lon) {
		return computeSunTimes(now, lat, lon, 0.0f);
	}

	// perihelion of the Earth, 102.9372 degrees in radians
	private static final float I = 1.7965931f;
	// obliquity of the ecliptic, 23.4397 degrees in radians
	private static final double E = 0.4092797040939331;

	// equation of the center coefficients in radians
	private static final double Q1 = 0.03341960161924362;
	private static final double Q2 = 0.00034906598739326;
	private static final double Q3 = 5.236000106378924e-06;
	// mean anomaly at 1.1.2000 and its daily change, in radians
	private static final float M0 = 6.24006f;
	private static final float M1 = 0.01720197f;

	private static final double TWOPI = Math.PI * 2.0;
	private static final double DEG_TO_RAD = 0.01745329238474369;
}
