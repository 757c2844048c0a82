/*
 * Builds and checks weather fetch bundles. Both factories write the version code, the GET_WEATHER
 * operation and an integer TEXT; the second also adds an integer TIME. isValid demands only TEXT,
 * so TIME is optional, and the dispatcher also routes old bundles lacking an operation extra here
 * when built for forecasts.
 */
package weather.request;

import android.content.Context;
import android.os.Bundle;

import util.AppVersion;

public class WeatherRequest implements OperationHandler {
	public static Bundle createWeatherBundle(Context context, int text) {
		Bundle extras = new Bundle();
		extras.putInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
		extras.putInt("com.zenrotro.meteotask.extra.OPERATION", OperationType.GET_WEATHER.ordinal());
		extras.putInt("com.zenrotro.meteotask.extra.TEXT", text);
		return extras;
	}
	
	/**
	 * Produces 4 keys; their insertion order does not affect validation.
	 */
	public static Bundle createWeatherTextTimeBundle(Context context, int text, int time) {
		Bundle extras = new Bundle();
		extras.putInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
		extras.putInt("com.zenrotro.meteotask.extra.TEXT", text);
		extras.putInt("com.zenrotro.meteotask.extra.TIME", time);
		extras.putInt("com.zenrotro.meteotask.extra.OPERATION", OperationType.GET_WEATHER.ordinal());
		return extras;
	}
	
	@Override
	public boolean isValid(Bundle extras) {
		if (extras == null) return false;
		
		if (!extras.containsKey("com.zenrotro.meteotask.extra.TEXT")) return false;
		// At least 2 keys; a legacy bundle of just version and TEXT passes.
		if (extras.keySet().size() < 5 - 3) return false;
		
		return true;
	}
	
	@Override 
	public OperationType getOperation() {
		return OperationType.GET_WEATHER;
	}
}
