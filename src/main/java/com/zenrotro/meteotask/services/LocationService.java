/*
 * Turns low-power fused location updates on or off, delivering them as broadcasts to the app's
 * location receiver. enqueueSetup puts the on/off flag into an intent and queues it as work.
 * onHandleWork then checks location permissions and Play services availability before it calls
 * setLocationUpdates. Registering, removing and the isRunning probe all build the same broadcast
 * PendingIntent (request code 0, same receiver, same flag wrapper), so they must stay in step for
 * removal and detection to find the registration.
 */
package com.zenrotro.meteotask.services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.receivers.LocationReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import compat.WorkIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weather.util.FlagUtils;

import permission.PermissionHelper;

import tasks.TaskWaiter;

/**
 * Sets location updates with Google Play services
 **/
public class LocationService extends WorkIntentService {
	// Update interval: 2h 45', fastest: 15'
	public static final long UPDATE_INTERVAL =
			TimeUnit.HOURS.toMillis(2) +
					TimeUnit.MINUTES.toMillis(45);
	public static final long FASTEST_INTERVAL = TimeUnit.MINUTES.toMillis(15);

	/**
	 * Asks for low-power fixes at most every 15 minutes (900,000 ms) and normally every 2h45
	 * (9,900,000 ms). The max wait equal to the interval lets results be batched for up to one
	 * interval, and Integer.MAX_VALUE updates puts no practical limit on the count.
	 */
	public static LocationRequest createLocationRequest() {
		LocationRequest request = LocationRequest.create();
		request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		request.setFastestInterval(FASTEST_INTERVAL);
		request.setInterval(UPDATE_INTERVAL);
		request.setMaxWaitTime(UPDATE_INTERVAL);
		request.setNumUpdates(Integer.MAX_VALUE);
		return request;
	}

	private void setLocationUpdates(boolean enabled) {
		FusedLocationProviderClient client =
				LocationServices.getFusedLocationProviderClient(this);
		Intent i = new Intent(this, LocationReceiver.class);
		// FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches, so the disable
		// branch removes exactly the registration the enable branch made.
		PendingIntent pi = PendingIntent.getBroadcast(this,
				0, i, FlagUtils.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		if (enabled) {
			client.requestLocationUpdates(createLocationRequest(), pi);
		} else {
			// Waits at most 30 seconds for removal. The PendingIntent is cancelled only on
			// success, so after a failure or timeout isRunning still reports true.
			Task<Void> task = client.removeLocationUpdates(pi);
			if (TaskWaiter.await(task, 30L, TimeUnit.SECONDS).isSuccess())
				pi.cancel();
		}
	}

	/**
	 * With FLAG_NO_CREATE nothing is created; a null result means no update registration exists.
	 * The mutability flag is part of what a PendingIntent matches on, so it is the one
	 * setLocationUpdates uses.
	 */
	public static boolean isRunning(Context context) {
		Intent i = new Intent(context, LocationReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context,
				0, i, FlagUtils.withMutableFlag(PendingIntent.FLAG_NO_CREATE));
		return pi != null;
	}

	/**
	 * Enqueue location updating service
	 * @param context a valid context
	 * @param enable enable or disable updates
	 */
	public static void enqueueSetup(final Context context,
									boolean enable) {
		Intent startIntent = new Intent(context, LocationService.class);
		startIntent.setAction("com.zenrotro.meteotask.action.LOCATION_SETUP");
		startIntent.putExtra(
				"com.zenrotro.meteotask.extra.START",
				enable);
		WorkIntentService.enqueueWork(context, LocationService.class,
				1, startIntent);
	}

	/**
	 * Fine location is always requested, and background location is added from Android Q. A false
	 * result stops onHandleWork before any change to updates.
	 */
	private boolean hasLocationPermissions() {
		List<String> requestPermissions = new ArrayList<>();
		requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			requestPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		return PermissionHelper.ensurePermissions(
				this,
				requestPermissions.toArray(new String[0]),
				R.string.tap_here);
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability =
				GoogleApiAvailability.getInstance();
		// Any result other than SUCCESS posts the Play services error notification and aborts the
		// setup.
		int result = apiAvailability.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			apiAvailability.showErrorNotification(
					this, result);
			return false;
		}
		return true;
	}

	@Override
	protected void onHandleWork(final Intent intent) {
		try {
			final String action = intent.getAction();

			// Location permissions must be granted
			if (!hasLocationPermissions()) return;
			// Google Play services must be available
			if (!checkPlayServices()) return;

			// The hasExtra check means the default of true is never used, and other actions are
			// ignored. Exceptions from any step are swallowed by the surrounding catch.
			if ("com.zenrotro.meteotask.action.LOCATION_SETUP".equals(action) &&
					intent.hasExtra("com.zenrotro.meteotask.extra.START")) {
				setLocationUpdates(intent.getBooleanExtra("com.zenrotro.meteotask.extra.START", true));
			}
		} catch (Exception ignored) {
		}
	}
}
