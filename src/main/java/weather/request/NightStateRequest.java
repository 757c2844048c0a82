/*
 * Builds and checks the bundle that asks for the night state, carrying the version code, the
 * operation ordinal and an integer state. isValid runs after RequestDispatcher's shared version
 * and operation checks.
 */
package weather.request;

import android.content.Context;
import android.os.Bundle;

import util.AppVersion;

public class NightStateRequest implements OperationHandler {
	public static Bundle createNightStateBundle(Context context, int state) {
		Bundle extras = new Bundle();
		extras.putInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
		extras.putInt("com.zenrotro.meteotask.extra.OPERATION", OperationType.QUERY_NIGHT.ordinal()); 
		extras.putInt("com.zenrotro.meteotask.extra.STATE", state);
		return extras;
	}
	
	@Override
	public boolean isValid(Bundle extras) {
		if (extras == null) return false;
		
		if (!extras.containsKey("com.zenrotro.meteotask.extra.STATE")) return false;
		// Needs at least 3 keys, so the version and operation extras must accompany the state; the
		// factory bundle has exactly 3.
		if (extras.keySet().size() < 5 - 2) return false;
		
		return true;
	}
	
	@Override 
	public OperationType getOperation() {
		return OperationType.QUERY_NIGHT;
	}
}
