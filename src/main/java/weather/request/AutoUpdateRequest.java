/*
 * Builds and checks the extras bundle for an auto-update operation, which carries the app version
 * code, the operation ordinal and a boolean auto-update flag. The static factory produces the
 * bundle, and RequestDispatcher calls isValid only after its own version and operation checks
 * pass.
 */
package weather.request;

import android.content.Context;
import android.os.Bundle;

import util.AppVersion;

public class AutoUpdateRequest implements OperationHandler {
	public static Bundle createAutoUpdateBundle(Context context, boolean autoUpdate) {
		Bundle extras = new Bundle();
		extras.putInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
		extras.putInt("com.zenrotro.meteotask.extra.OPERATION", OperationType.AUTO_UPDATE.ordinal());
		extras.putBoolean("com.zenrotro.meteotask.extra.AUTO_UPDATE", autoUpdate);
		return extras;
	}
	
	@Override
	public boolean isValid(Bundle extras) {
		if (extras == null) return false;
		
		if (!extras.containsKey("com.zenrotro.meteotask.extra.AUTO_UPDATE")) return false;		
		// Also needs at least 2 keys in total; the factory bundle has 3.
		if (extras.keySet().size() < 5 - 3) return false;
		
		return true;
	}
	
	@Override 
	public OperationType getOperation() {
		return OperationType.AUTO_UPDATE;
	}	
}
