/*
 * Lists forecast periods, each with an integer code equal to its position, so code 3 maps to
 * ONE_DAY.
 */
package weather.request;

public enum ForecastPeriod {
	THREE_HOURS(0),
	SIX_HOURS(1),
	TWELVE_HOURS(2),
	ONE_DAY(3),
	TWO_DAY(4),
	THREE_DAY(5),
	FOUR_DAY(6),
	FIVE_DAY(7),
	SIX_DAY(8),
	SEVEN_DAY(9),
	TODAY(10);

	private int code;

	ForecastPeriod(int code) {
		this.code = code;
	}

	/**
	 * Scans every constant for a matching code and returns null when none match, e.g. 11 or -1.
	 */
	static public ForecastPeriod fromCode(int code) {
		for (ForecastPeriod e:values()) {
			if (e.getCode() == code) {
				return e;
			}
		}

		return null;
	}

	public int getCode() {
		return this.code;
	}
}
