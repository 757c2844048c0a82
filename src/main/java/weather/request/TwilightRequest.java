/*
 * Builds and checks the twilight request bundle: version code, operation ordinal, an integer type,
 * latitude and longitude strings, and a time-zone string stored under the TIME key. The dispatcher
 * sends GET_TWILIGHT bundles here only when it was built for forecasts.
 */
package weather.request;

import android.content.Context;
import android.os.Bundle;

import util.AppVersion;

public class TwilightRequest implements OperationHandler {
	public static Bundle createTwilightBundle(Context context, int type, String lat, String lon, String tz) {
		Bundle extras = new Bundle();
		extras.putInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
		extras.putInt("com.zenrotro.meteotask.extra.OPERATION", OperationType.GET_TWILIGHT.ordinal()); 
		extras.putInt("com.zenrotro.meteotask.extra.TYPE", type);
		extras.putString("com.zenrotro.meteotask.extra.LAT", lat);
		extras.putString("com.zenrotro.meteotask.extra.LON", lon);
		extras.putString("com.zenrotro.meteotask.extra.TIME", tz);
		return extras;
	}
	
	@Override
	public boolean isValid(Bundle extras) {
		if (extras == null) return false;
		
		if (!extras.containsKey("com.zenrotro.meteotask.extra.LAT")) return false;
		if (!extras.containsKey("com.zenrotro.meteotask.extra.LON")) return false;
		if (!extras.containsKey("com.zenrotro.meteotask.extra.LON")) return false;
		
		// At least 5 keys; the factory bundle has 6, so a bundle lacking the type or the time zone
		// still passes as long as LAT and LON are present.
		if (extras.keySet().size() < 5) return false;
		
		return true;
	}
	
	@Override 
	public OperationType getOperation() {
		return OperationType.GET_TWILIGHT;
	}
}
