package app.weather;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.core.MeteoDatabaseHelper;
import com.zenrotro.meteotask.core.MeteoTask;
import com.zenrotro.meteotask.ui.QueryDataRefreshed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import weather.util.NotificationHelper;

import locale.LocaleIntentHelper;

import org.json.JSONException;

import parser.WeatherDataException;
import parser.WeatherParser;

/**
 * Sync operation that fetches weather data and stores it in the database
 *
 */
public class WeatherSync extends ContextWrapper implements SyncOperation {
	private boolean
		clearExisting,
		showResult;
	/**
	 * Field initializers run right after super(base) in either constructor, so the base context is
	 * already set when getApplicationContext() is called here.
	 */
	private MeteoDatabaseHelper
		dbHelper = MeteoTask.from(getApplicationContext()).getComponent();
	private SyncCancelCheck
		cancelChecker;

	/**
	 * Constructor
	 * @param base application context
	 * @param clearExisting whether to clear data before sync
	 * @param showResult whether to show result notification
	 */
    public WeatherSync(Context base, boolean clearExisting, boolean showResult) {
        super(base);
        this.clearExisting = clearExisting;
        this.showResult = showResult;
        this.cancelChecker = null;
    }

	/**
	 * Constructor
	 * @param base application context
	 * @param clearExisting whether to clear data before sync
	 * @param showResult whether to show result notification
	 * @param cancelChecker cancellation checker
	 */
	public WeatherSync(Context base, boolean clearExisting, boolean showResult, SyncCancelCheck cancelChecker) {
		super(base);
		this.clearExisting = clearExisting;
		this.showResult = showResult;
		this.cancelChecker = cancelChecker;
	}

	/**
	 * Does the data sync
	 * @return true if sync failed or was cancelled
	 */
	@Override
	public boolean runSync() {
		WeatherParser wp = new WeatherParser();
		boolean failed = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			if(clearExisting) {
				dbHelper.clearAll(db);
			}
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if(mgr != null) {
				mgr.cancel(3);
			}
			// Position update
			String posName = prefs.getString("position", "");
			float poslon = 0.0f;
			float poslat = 0.0f;

            // If there is a name and (forced or no lat/lon), geocode it
            if(!posName.equals("") && (clearExisting || !prefs.contains("poslon")
                                    || !prefs.contains("poslat"))) {
                if(Geocoder.isPresent()) {
                    Geocoder g = new Geocoder(this);
                    List<Address> coord;
                    try {
                        coord = g.getFromLocationName(posName, 1);
                        if(coord != null && coord.size() > 0 && coord.get(0).hasLatitude()
                                            && coord.get(0).hasLongitude()) {
                            prefs.edit()
                                .putFloat("poslon", (float)coord.get(0).getLongitude())
                                .putFloat("poslat", (float)coord.get(0).getLatitude())
                                .apply();
                        }
                    } catch (IOException ignored) {
                    }
                }
            } else if(posName.equals("")) {
				// If we have a name, we don't care about coord
				// Otherwise, we need lat/lon
				poslon = prefs.getFloat("lastlon", Float.MAX_VALUE);
				poslat = prefs.getFloat("lastlat", Float.MAX_VALUE);
				if (poslat == Float.MAX_VALUE || poslon == Float.MAX_VALUE) {
					NotificationHelper.showErrorNotification(this,
                                                            2,
                                                            R.string.no_pos);
					// Nothing was synced: no update time, no refresh broadcasts.
					failed = true;
					return failed;
				}
			}

            // Cancellation is checked before each of the three stages; a cancelled run counts as
            // failed and returns true, and the finally block still runs.
            if (cancelChecker == null || !cancelChecker.isStopRequested()) {
				// failed starts as true and is cleared only once the current weather has been
				// saved, so a parse or data error here leaves the sync marked as failed.
				failed = true;
                try {
                    if (!posName.equals("")) {
                        dbHelper.saveCurrent(db, wp.currentByName(posName));
                    } else {
                        dbHelper.saveCurrent(db, wp.currentByCoordinates(poslat,poslon));
                    }
                    failed = false;
                } catch (JSONException | WeatherDataException ignored) {
                }
            } else {
                failed = true;
                return failed;
            }

			if (cancelChecker == null || !cancelChecker.isStopRequested()) {
				try {
					if (!posName.equals("")) {
						dbHelper.saveHourly(db, wp.forecastByName(posName));
					} else {
						dbHelper.saveHourly(db, wp.forecastByCoordinates(poslat, poslon));
					}
				} catch (JSONException | WeatherDataException e) {
					// An hourly failure is recorded but does not skip the daily stage.
					failed = true;
				}
			} else {
				failed = true;
				return failed;
			}

			if (cancelChecker == null || !cancelChecker.isStopRequested()) {
				// Fetch daily data if none is stored yet or the stored day is before today
				Date toDayZero = dbHelper.readFirstDay(db);
				// Daily data is fetched when the stored first day is an earlier calendar day. For
				// example, stored day-of-year 40 and today 41 in the same year triggers a fetch.
				// Any difference in year also triggers one, even if the stored day lies later.
				if (toDayZero != null) {
					Calendar c1 = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					c1.setTime(toDayZero);
					c2.setTime(new Date(System.currentTimeMillis()));

					// Same year and an earlier day, or a different year
					if ((c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
							&& c1.get(Calendar.DAY_OF_YEAR) < c2.get(Calendar.DAY_OF_YEAR))
							|| c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
						// The stored daily data is outdated. Fetch new one...
						try {
							if (!posName.equals("")) {
								dbHelper.saveDaily(db, wp.dailyByName(posName));
							} else {
								dbHelper.saveDaily(db, wp.dailyByCoordinates(poslat, poslon));
							}
						} catch (JSONException | WeatherDataException e) {
							failed = true;
						}
					}
				} else {
					// Daily data has not been initialized yet
					try {
						if (!posName.equals("")) {
							dbHelper.saveDaily(db, wp.dailyByName(posName));
						} else {
							dbHelper.saveDaily(db, wp.dailyByCoordinates(poslat, poslon));
						}
					} catch (JSONException | WeatherDataException e) {
						failed = true;
					}
				}
			} else {
				failed = true;
				return failed;
			}

            // The finally block below runs on every return path, including the early and cancelled
            // ones.
            return failed;
        } finally {
            //Close the Open Helper when you are done with using it
            dbHelper.close();

            if(showResult) {
                if(!failed) {
                    NotificationHelper.showSyncNotification(this, R.string.sync_ok);
                } else {
                    NotificationHelper.showSyncNotification(this, R.string.sync_nok);
                }
            }

            // The update time and the refresh broadcasts are produced only when failed is false.
            if(!failed) {
				// Register update time NOW only if no error
				prefs.edit().putLong("lastupdatetime", System.currentTimeMillis()).apply();

				// A plugin query request naming QueryDataRefreshed, completed with the required
				// extras, so the host re-queries that condition.
				Intent i = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
								.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryDataRefreshed.class.getName());
				LocaleIntentHelper.Query.addRequiredExtras(i);
				sendBroadcast(i);
				sendBroadcast(SyncOperation.SYNC_DONE);
            }
        }
    }
}
