/*
 * Routes request bundles to per-operation validators. The constructor fills a SparseArray keyed by
 * OperationType ordinal with either the forecast-side or the query-side handlers; validate then
 * checks the shared version extra, resolves the operation and delegates to that handler's isValid.
 * An operation whose handler is not registered in this instance is rejected.
 */
package weather.request;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Validates request extras bundles by dispatching them to the handler of their operation.
 */
public final class RequestDispatcher {
	/**
	 * Handlers keyed by operation ordinal
	 */
	private SparseArray<OperationHandler> handlers;
	
	/**
	 * Selects which handler set is registered and which operation is assumed
	 * for old bundles without an operation extra
	 */
	private boolean forecast = false;
	
	public RequestDispatcher(boolean forecast) {
		this.handlers = new SparseArray<OperationHandler>();		
		
		this.forecast = forecast;
		// Forecast side registers GET_WEATHER, GET_TWILIGHT, AUTO_UPDATE and MANUAL_UPDATE; the
		// other side registers QUERY_WEATHER, QUERY_NIGHT and WEATHER_DATA_REFRESHED.
		if (forecast) {
			final OperationHandler request = new WeatherRequest();
			handlers.put(request.getOperation().ordinal(), request);
			
			final OperationHandler tRequest = new TwilightRequest();
			handlers.put(tRequest.getOperation().ordinal(), tRequest);
			
			final OperationHandler aRequest = new AutoUpdateRequest();
			handlers.put(aRequest.getOperation().ordinal(), aRequest);
			
			final OperationHandler mRequest = new ManualUpdateRequest();
			handlers.put(mRequest.getOperation().ordinal(), mRequest);
		} else {
			final OperationHandler request = new QueryWeatherRequest();
			handlers.put(request.getOperation().ordinal(), request);
			
			final OperationHandler nsRequest = new NightStateRequest();
			handlers.put(nsRequest.getOperation().ordinal(), nsRequest);
			
			final OperationHandler wrRequest = new WeatherRefreshedRequest();
			handlers.put(wrRequest.getOperation().ordinal(), wrRequest);
		}
	}
	
	/**
	 * Returns true if extras bundle is valid
	 */
	public boolean validate(Bundle extras) {
		if (extras == null) return false;
		
		if (!extras.containsKey("com.zenrotro.meteotask.extra.INT_VERSION_CODE")) return false;
		// getInt returns its default when the key has no int value, so the two different defaults
		// disagree only when the version extra is not an int.
		if (extras.getInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", 0) != extras.getInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE", 1)) 
			return false;
		// Version codes above 32 must name their operation; at 32 or below a missing operation
		// falls back to a default below.
		if (extras.getInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE") > 32 && !extras.containsKey("com.zenrotro.meteotask.extra.OPERATION")) 
			return false;	
		
		// -1 means the operation extra is missing or is not an int.
		int type = extras.getInt("com.zenrotro.meteotask.extra.OPERATION", -1);
		if (type == -1) {
			// Applies the version rule again for an operation extra of another type, which getInt
			// also reports as -1.
			if (extras.getInt("com.zenrotro.meteotask.extra.INT_VERSION_CODE") > 32) return false;
			// Legacy default: version 30 with no operation on a forecast dispatcher is validated
			// as GET_WEATHER, so it then needs a TEXT extra.
			if (forecast)
				type = OperationType.GET_WEATHER.ordinal();
			else
				type = OperationType.QUERY_WEATHER.ordinal();			
		}
		
		// An ordinal registered only on the other side, e.g. QUERY_NIGHT on a forecast dispatcher,
		// yields null here.
		final OperationHandler o = handlers.get(type);
		if (o == null) return false;
		
		return o.isValid(extras);
	}
}
