/*
 * Handles two queued actions on the IntentService worker thread. UPDATE runs a weather sync.
 * RETRIEVE reads stored current, hourly or daily data and returns it to a plugin as a bundle of
 * "%mt…" strings with a result code. Each intent runs under a partial wake lock. UPDATE first
 * promotes the service to the foreground unless battery optimisations are ignored, while RETRIEVE
 * starts the ForegroundNotifier. When there is no network, updateWeather defers through
 * hasNetworkOrDefer: before API 23 it enables ConnectivityReceiver and disables the alarm, and
 * from API 23 it schedules ScheduledService with the same INVALIDATE/NOTIF extras that this
 * service reads.
 */
package com.zenrotro.meteotask.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.core.MeteoDatabaseHelper;
import com.zenrotro.meteotask.core.MeteoReading;
import com.zenrotro.meteotask.core.MeteoTask;
import com.zenrotro.meteotask.core.WeatherInfo;
import com.zenrotro.meteotask.core.WeatherSnapshot;
import com.zenrotro.meteotask.receivers.AlarmUpdateReceiver;
import com.zenrotro.meteotask.receivers.ConnectivityReceiver;

import support.NotificationSupport;

import app.weather.SyncFactory;
import app.weather.SyncOperation;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import weather.request.ForecastPeriod;
import weather.request.ForecastType;
import weather.request.WeatherCondition;

import weather.util.NotificationHelper;

import locale.LocaleSupport.ResultSender;

import common.PluginReceiver;

import policy.SyncPolicy;

/**
 * Update weather info and retrieve weather info when called by plugins.
 *
 * @see IntentService
 **/

public class UpdateService extends IntentService {
	/**
	 * Created in onCreate and not reference counted, so the single release in onHandleIntent frees
	 * it.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Consulted by updateWeather only when the notification flag is false.
	 */
	private SyncPolicy syncPolicy;
	/**
	 * The config passes 4, the same value promoteToForeground gives startForeground. onDestroy
	 * stops this notifier.
	 */
	private ForegroundNotifier foregroundNotifier =
			new ForegroundNotifier(this,
					new ForegroundNotifier.NotificationConfig(
							R.drawable.ic_notification,
							R.string.app_name,
							R.string.running,
							4));

	/**
	 * Fetch a forecast period expected time
	 * @param period ForecastPeriod
	 * @return UTC time in milliseconds
	 */
	public static long getForecastTime(ForecastPeriod period) {
		// Starts from the current instant in UTC. Hourly periods add N hours and then round down
		// to a multiple of 3 hours. For example, at 10:40 UTC THREE_HOURS gives 13:40, 13 % 3 = 1
		// gives 12:40, and the zeroing below gives 12:00. SIX_HOURS from the same time gives
		// 16:40, then 15:00.
		Calendar calendar = Calendar.getInstance(
				TimeZone.getTimeZone("UTC"));
		calendar.setTime(new Date(System.currentTimeMillis()));
		switch (period) {
			case THREE_HOURS:
				calendar.add(Calendar.HOUR_OF_DAY, 3);
				// Rounding down can land before now + N hours, so the result is a 3-hour slot
				// boundary rather than an exact offset.
				calendar.add(Calendar.HOUR_OF_DAY, -(
						calendar.get(Calendar.HOUR_OF_DAY)%3));
				break;
			case SIX_HOURS:
				calendar.add(Calendar.HOUR_OF_DAY, 6);
				calendar.add(Calendar.HOUR_OF_DAY, -(
						calendar.get(Calendar.HOUR_OF_DAY)%3));
				break;
			case TWELVE_HOURS:
				calendar.add(Calendar.HOUR_OF_DAY, 12);
				calendar.add(Calendar.HOUR_OF_DAY, -(
						calendar.get(Calendar.HOUR_OF_DAY)%3));
				break;
			case TODAY:
				// Midnight UTC of the current day, which is already in the past.
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case ONE_DAY:
				// Day periods give midnight UTC N days ahead. Only the hour is set here, and
				// minutes and finer fields are cleared after the switch.
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case TWO_DAY:
				calendar.add(Calendar.DAY_OF_YEAR, 2);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case THREE_DAY:
				calendar.add(Calendar.DAY_OF_YEAR, 3);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case FOUR_DAY:
				calendar.add(Calendar.DAY_OF_YEAR, 4);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case FIVE_DAY:
				calendar.add(Calendar.DAY_OF_YEAR, 5);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case SIX_DAY:
				calendar.add(Calendar.DAY_OF_YEAR, 6);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case SEVEN_DAY:
				calendar.add(Calendar.DAY_OF_YEAR, 7);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				break;
			// Any other period keeps the current time, which is then truncated to the hour.
			default:
				break;
		}
		// Applies to every case, so each result is an exact hour in UTC milliseconds.
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	};

	/**
	 * Construct update intent for {@link #startUpdate} method
	 * @param context a valid context
	 * @param invalidate invalidate cache
	 * @param updateNotification notification flag
	 */
	public static Intent createUpdateIntent(final Context context,
											boolean invalidate,
											boolean updateNotification) {
		// The extras use the keys that onHandleIntent reads and that hasNetworkOrDefer copies into
		// the deferred job.
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction("com.zenrotro.meteotask.services.action.UPDATE");
		intent.putExtra("com.zenrotro.meteotask.services.extra.INVALIDATE", invalidate);
		intent.putExtra("com.zenrotro.meteotask.services.extra.NOTIF", updateNotification);
		return intent;
	}

	/**
	 * Download weather info
	 * @param invalidate invalidate cache
	 * @param filterType notification flag; also bypasses the sync policy
	 */
	private void updateWeather(boolean invalidate,
							   boolean filterType) {
		// Fetch weather info
		SyncOperation loader = SyncFactory.createSync(this, invalidate, filterType);
		// Attempt for network if filter allows
		if (hasNetworkOrDefer(invalidate, filterType) &&
				(filterType || syncPolicy.isSyncAllowed())) {
			// Runs only when hasNetworkOrDefer found a connected network and either the
			// notification flag bypasses the policy or the policy allows syncing. The network
			// check runs first, so when offline the sync is deferred whatever the policy says. The
			// loader is created even when this line is skipped.
			loader.runSync();
		}
		else if (filterType) {
			// The notification flag skips the policy check, so this branch is reached only when
			// there is no network. Without the flag a blocked sync shows nothing.
			NotificationHelper.showSyncNotification(this, R.string.sync_susp);
		}
	}

	/**
	 * Retrieve weather info from plugins
	 * @param intent source intent
	 * @param requestType request type
	 * @param period forecast period
	 */
	private void retrieveWeather(Intent intent,
								 ForecastType requestType,
								 ForecastPeriod period) {
		// Send result bundle into source intent
		Bundle outBundle = new Bundle();

		// Result codes: -1 success, 2 failure
		int resultCode;
		// The helper comes from the application context. Its close in the finally block runs after
		// every query attempt.
		MeteoDatabaseHelper component = MeteoTask.from(
				getApplicationContext()).getComponent();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SQLiteDatabase db;
		// Query db
		try {
			// If the database cannot be opened, the plugin gets code 2 and a null bundle, and the
			// helper is not closed.
			db = component.getReadableDatabase();
		} catch (SQLException e) {
			ResultSender.sendResult(
					this, intent, 2, null);
			return;
		}

		try {
			if (requestType==ForecastType.CURRENT) {
				MeteoReading reading = component.readCurrent(db);
				if (reading!=null) {
					resultCode = -1;
					// Any "unit" value other than "0" selects imperial. A missing preference
					// defaults to "0", which means metric.
					if (!preferences.getString("unit", "0").equals("0"))
						reading.toImperial();
					else
						reading.toMetric();

					// Each key is added only when the reading has that value, so absent keys mean
					// unknown data rather than zero.
					if (reading.hasTimeUpdated())
						outBundle.putString("%mttime", reading.getTimeUpdated().toString());
					if (reading.hasSunrise())
						outBundle.putString("%mtsunrise", reading.getSunrise().toString());
					if (reading.hasSunset())
						outBundle.putString("%mtsunset",  reading.getSunset().toString());

					if (reading.hasTemperature())
						outBundle.putString("%mttemp", reading.getTemperature().toString());
					if (reading.hasHumidity())
						outBundle.putString("%mthumidity", reading.getHumidity().toString());

					if (reading.hasTemperatureMin())
						outBundle.putString("%mttempmin", reading.getTemperatureMin().toString());
					if (reading.hasTemperatureMax())
						outBundle.putString("%mttempmax", reading.getTemperatureMax().toString());

					if (reading.hasPressure())
						outBundle.putString("%mtpressure", reading.getPressure().toString());

					if (reading.hasWindSpeed())
						outBundle.putString("%mtwindspeed", reading.getWindSpeed().toString());
					if (reading.hasWindDirection())
						outBundle.putString("%mtwinddir", reading.getWindDirection().toString());

					if (reading.hasCloudiness())
						outBundle.putString("%mtcloudness", reading.getCloudiness().toString());

					if (reading.hasRain1h())
						outBundle.putString("%mtrain1h", reading.getRain1h().toString());

					if (reading.hasRain3h())
						outBundle.putString("%mtrain3h", reading.getRain3h().toString());

					if (reading.hasSnow1h())
						outBundle.putString("%mtsnow1h", reading.getSnow1h().toString());

					if (reading.hasSnow3h())
						outBundle.putString("%mtsnow3h", reading.getSnow3h().toString());

					// Presence is tested on the icon name, but the value sent is the icon URI.
					if (reading.hasIconName())
						outBundle.putString("%mticon", reading.getIconUri().toString());

					if (reading.hasDewPoint())
						outBundle.putString("%mtdewpoint", reading.getDewPoint().toString());
					if (reading.hasFeelsLike())
						outBundle.putString("%mtfeelsliketemp", reading.getFeelsLike().toString());

					// Latitude and longitude are always sent together or not at all.
					if (reading.hasCoordinates()) {
						outBundle.putString("%mtlat", reading.getLatitude().toString());
						outBundle.putString("%mtlon", reading.getLongitude().toString());
					}

					// The condition is sent as a localized string resource, not as the enum value.
					if (reading.isTypeSet())
						outBundle.putString("%mtcondition", getString(
								WeatherCondition.getStringRes(reading.getWeatherType())));
				}
				else {
					resultCode = 2;
					outBundle.putString("%errmsg", getString(R.string.no_data));
				}
			}
			else if (requestType==ForecastType.FORECAST && period!=null) {
				// With provider "1", forecast requests are refused with code 2 and only current
				// data can be served.
				if (preferences.getString("provider", "0")
						.equals("1")) {
					resultCode = 2;
					outBundle.putString("%errmsg", getString(
							R.string.google_only_current));
				}
				else {
					// The three hourly periods read the hourly table at the 3-hour-rounded time
					// from getForecastTime. Every other period, including default, reads the daily
					// table at midnight UTC.
					switch (period) {
						case THREE_HOURS:
						case SIX_HOURS:
						case TWELVE_HOURS:
							// The lookup uses the exact rounded millisecond value, so data is
							// found only if a row was stored for that slot.
							WeatherInfo info = component.readHourly(db,
									getForecastTime(period));
							if (info!=null) {
								resultCode = -1;
								if (!preferences.getString("unit", "0")
										.equals("0"))
									info.toImperial();
								else
									info.toMetric();

								if (info.hasTemperature())
									outBundle.putString("%mttemp", info.getTemperature().toString());
								if (info.hasHumidity())
									outBundle.putString("%mthumidity", info.getHumidity().toString());

								if (info.hasMinTemp())
									outBundle.putString("%mttempmin", info.getMinTemp().toString());
								if (info.hasMaxTemp())
									outBundle.putString("%mttempmax", info.getMaxTemp().toString());

								if (info.hasPressure())
									outBundle.putString("%mtpressure", info.getPressure().toString());

								if (info.hasWindSpeed())
									outBundle.putString("%mtwindspeed", info.getWindSpeed().toString());
								if (info.hasWindDirection())
									outBundle.putString("%mtwinddir", info.getWindDirection().toString());

								if (info.hasCloudiness())
									outBundle.putString("%mtcloudness", info.getCloudiness().toString());

								if (info.hasIconName())
									outBundle.putString("%mticon", info.getIconUri().toString());

								if (info.hasRain1h())
									outBundle.putString("%mtrain1h", info.getRain1h().toString());
								if (info.hasRain3h())
									outBundle.putString("%mtrain3h", info.getRain3h().toString());

								if (info.hasSnow1h())
									outBundle.putString("%mtsnow1h", info.getSnow1h().toString());
								if (info.hasSnow3h())
									outBundle.putString("%mtsnow3h", info.getSnow3h().toString());

								if (info.hasCoordinates()) {
									outBundle.putString("%mtlat", info.getLatitude().toString());
									outBundle.putString("%mtlon", info.getLongitude().toString());
								}

								if (info.isConditionSet())
									outBundle.putString("%mtcondition", getString(
											WeatherCondition.getStringRes(info.getCondition())));
							}
							else {
								resultCode = 2;
								outBundle.putString("%errmsg", getString(R.string.no_data));
							}
							break;
						case TODAY:
						case ONE_DAY:
						case TWO_DAY:
						case THREE_DAY:
						case FOUR_DAY:
						case FIVE_DAY:
						case SIX_DAY:
						case SEVEN_DAY:
						// Any period not listed above, including ones added to the enum later,
						// falls through to the daily lookup.
						default:
							WeatherSnapshot snapshot = component.readDaily(db,
									getForecastTime(period));
							if (snapshot!=null) {
								resultCode = -1;
								if (!preferences.getString("unit", "0")
										.equals("0"))
									snapshot.toImperial();
								else
									snapshot.toMetric();

								// Daily snapshots carry no plain "%mttemp" key, only the minimum
								// and maximum.
								if (snapshot.hasHumidity())
									outBundle.putString("%mthumidity", snapshot.getHumidity().toString());

								if (snapshot.hasTemperatureMin())
									outBundle.putString("%mttempmin", snapshot.getTemperatureMin().toString());
								if (snapshot.hasTemperatureMax())
									outBundle.putString("%mttempmax", snapshot.getTemperatureMax().toString());

								if (snapshot.hasPressure())
									outBundle.putString("%mtpressure", snapshot.getPressure().toString());

								if (snapshot.hasWindSpeed())
									outBundle.putString("%mtwindspeed", snapshot.getWindSpeed().toString());
								if (snapshot.hasWindDirection())
									outBundle.putString("%mtwinddir", snapshot.getWindDirection().toString());

								if (snapshot.hasCloudiness())
									outBundle.putString("%mtcloudness", snapshot.getCloudiness().toString());

								if (snapshot.hasRain1h())
									outBundle.putString("%mtrain1h", snapshot.getRain1h().toString());
								if (snapshot.hasRain3h())
									outBundle.putString("%mtrain3h", snapshot.getRain3h().toString());

								if (snapshot.hasSnow1h())
									outBundle.putString("%mtsnow1h", snapshot.getSnow1h().toString());
								if (snapshot.hasSnow3h())
									outBundle.putString("%mtsnow3h", snapshot.getSnow3h().toString());

								if (snapshot.hasCoordinates()) {
									outBundle.putString("%mtlat", snapshot.getLatitude().toString());
									outBundle.putString("%mtlon", snapshot.getLongitude().toString());
								}

								if (snapshot.hasIconName())
									outBundle.putString("%mticon", snapshot.getIconUri().toString());

								if (snapshot.isConditionSet())
									outBundle.putString("%mtcondition", getString(
											WeatherCondition.getStringRes(snapshot.getCondition())));
							}
							else {
								resultCode = 2;
								outBundle.putString("%errmsg", getString(R.string.no_data));
							}
							break;
					}

				}
			}
			else {
				// Reached for a null or unknown type, or for FORECAST with no TIME extra.
				resultCode = 2;
				outBundle.putString("%errmsg", getString(R.string.internal_error));
			}
		}
		catch (Exception e) {
			// The exception text itself becomes the plugin's error message.
			resultCode = 2;
			outBundle.putString("%errmsg", e.toString());
		}
		finally {
			component.close();
		}

		// Every branch above assigns resultCode, so a result is always sent once the database has
		// opened.
		ResultSender.sendResult(
				this, intent, resultCode, outBundle);
	}

	/**
	 * Check for a connected network and if unavailable
	 * enable the connectivity receiver (before API 23)
	 * or schedule a job (API 23+).
	 *
	 * @param invalidate bundle argument for job
	 * @param filterType bundle argument for job
	 * @return true if network connected
	 */
	private boolean hasNetworkOrDefer(boolean invalidate, boolean filterType) {
		// A missing ConnectivityManager returns false without arranging any retry.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm==null) return false;
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnectedOrConnecting()) {
			// If no network is up enable connectivity receiver
			// to try when connected; from API 23 a job is scheduled instead
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// DONT_KILL_APP changes the component state without stopping the running process.
				ComponentName connectivityService = new ComponentName(this, ConnectivityReceiver.class);
				getPackageManager().setComponentEnabledSetting(connectivityService,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				// Disable the alarm
				AlarmUpdateReceiver.setReceiverEnabled(this, false);
			}
			else {
				// Same keys as ScheduledService.onStartJob reads. schedule cancels all existing
				// jobs first, so at most one deferred sync stays pending.
				PersistableBundle extras = new PersistableBundle();
				extras.putBoolean("com.zenrotro.meteotask.services.extra.INVALIDATE", invalidate);
				extras.putBoolean("com.zenrotro.meteotask.services.extra.NOTIF", filterType);
				ScheduledService.schedule(this, extras);
			}
			return false;
		}
		else return true;
	}

	/**
	 * Starts this service to refresh weather.
	 *
	 * @param context a valid context
	 */
	public static void startUpdate(final Context context,
								   boolean invalidate,
								   boolean updateNotification) {
		// A plain startService call with no foreground start.
		context.startService(createUpdateIntent(context,
				invalidate, updateNotification));
	}

	/**
	 * Enqueue a request from a plugin to retrieve weather info
	 * @param context a valid context
	 * @param intent source broadcast
	 * @param requestType request type
	 * @param forecastPeriod period to retrieve
	 */
	public static void enqueueRetrieve(final Context context,
									   final Intent intent,
									   final ForecastType requestType,
									   final ForecastPeriod forecastPeriod) {
		// All extras of the plugin's broadcast are copied so that the reply can be tied to the
		// original request.
		Intent startIntent = new Intent(context, UpdateService.class);
		startIntent.setAction("com.zenrotro.meteotask.services.action.RETRIEVE");
		// Retrieve params
		startIntent.putExtras(intent);
		startIntent.putExtra("com.zenrotro.meteotask.services.extra.TYPE", requestType);
		// When TIME is omitted it reads back as null, and a FORECAST request then fails with the
		// internal error.
		if (forecastPeriod!=null)
			startIntent.putExtra("com.zenrotro.meteotask.services.extra.TIME", forecastPeriod);
		try {
			// If dispatch throws, the request is dropped and the plugin gets no reply.
			PluginReceiver.dispatch(context, startIntent);
		} catch (Exception e) {
			// Unable to do anything here...
		}
	}

	/**
	 * Run in foreground with a notification unless
	 * battery optimizations are ignored for this app
	 */
	private void promoteToForeground() {
		// Before API 23 the service never enters the foreground on this path.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// When the app is exempt from battery optimisations, no notification is posted.
		if (pm!=null && pm.isIgnoringBatteryOptimizations(getPackageName()))
			return;

		NotificationHelper.ChannelType channelType =
				NotificationHelper.ChannelType.ONGOING;
		// The channel is created before the builder that references its id.
		NotificationHelper.createChannel(this, channelType);

		String title = getString(R.string.app_name);
		String text = getString(R.string.running);
		Notification notification;
		NotificationSupport.NotificationBuilder notificationBuilder =
				new NotificationSupport.NotificationBuilder(
						this, channelType.getId());

		notificationBuilder
				.setSmallIcon(R.drawable.ic_sync_ongoing)
				.setOngoing(true)
				.setShowWhen(false)
				.setContentTitle(title)
				.setContentText(text);

		notification = notificationBuilder.build();
		startForeground(4, notification);
	}

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Partial lock keeps the CPU running, not the screen.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"UpdateService");
		syncPolicy = new SyncPolicy(this);
		wakeLock.setReferenceCounted(false);
		// If the process dies mid-intent, the intent is delivered again, so a sync or retrieve may
		// run twice.
		setIntentRedelivery(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		foregroundNotifier.stopForegroundNotification();
	}

	@SuppressLint("WakelockTimeout")
	@Override
	protected void onHandleIntent(Intent intent) {
		// Acquired without a timeout. The finally block releases it on every exit, including the
		// null-intent return.
		wakeLock.acquire();
		try {
			// A null intent is possible when the system restarts the service.
			if (intent==null)
				return;
			final String action = intent.getAction();
			if ("com.zenrotro.meteotask.services.action.UPDATE".equals(action)) {
				promoteToForeground();
				updateWeather(intent.getBooleanExtra("com.zenrotro.meteotask.services.extra.INVALIDATE",
						false), intent.getBooleanExtra(
								"com.zenrotro.meteotask.services.extra.NOTIF",
								false));
			}
			else if ("com.zenrotro.meteotask.services.action.RETRIEVE".equals(action)) {
				// Retrieval uses the ForegroundNotifier, unlike the battery-optimisation check in
				// promoteToForeground.
				foregroundNotifier.start();
				retrieveWeather(
						intent, (ForecastType) intent.getSerializableExtra("com.zenrotro.meteotask.services.extra.TYPE"),
						(ForecastPeriod) intent.getSerializableExtra("com.zenrotro.meteotask.services.extra.TIME"));
			}
		} catch (Exception ignored) {
			// Prevent crash
		} finally {
			wakeLock.release();
		}
	}
}
