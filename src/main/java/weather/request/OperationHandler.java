/*
 * Contract RequestDispatcher relies on: the operation's ordinal selects the handler, then isValid
 * checks the bundle's payload.
 */
package weather.request;

import android.os.Bundle;

public interface OperationHandler {
	OperationType getOperation();
	
	boolean isValid(Bundle extras);
}
