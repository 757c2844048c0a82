/*
 * Builds and checks the weather query bundle: version code, operation ordinal, an integer time and
 * a list of condition strings. RequestDispatcher also routes old bundles without an operation
 * extra here when it is not built for forecasts.
 */
package weather.request;

import android.content.Context;
import android.os.Bundle;

import util.AppVersion;

import java.util.ArrayList;

public class QueryWeatherRequest implements OperationHandler {
	public static Bundle createQueryWeatherBundle(Context context, int time, ArrayList<String> conditions) {
		Bundle extras = new Bundle();
		extras.putInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
		extras.putInt("com.zenrotro.meteotask.extra.OPERATION", OperationType.QUERY_WEATHER.ordinal());
		extras.putInt("com.zenrotro.meteotask.extra.TIME", time);
		extras.putStringArrayList("com.zenrotro.meteotask.extra.CONDITIONS", conditions);		
		return extras;
	}
	
	@Override
	public boolean isValid(Bundle extras) {
		if (extras == null) return false;

		if (!extras.containsKey("com.zenrotro.meteotask.extra.TIME")) return false;
		if (!extras.containsKey("com.zenrotro.meteotask.extra.CONDITIONS")) return false;

		// At least 3 keys are required; a full factory bundle has 4, and a legacy bundle holding
		// only version, time and conditions passes with 3.
		if (extras.keySet().size() < 5 - 2) return false;

		return true;
	}

	@Override
	public OperationType getOperation() {
		return OperationType.QUERY_WEATHER;
	}
}
