/*
 * Caches weather results in three SQLite tables (current, hourly and daily) and reads them back as
 * MeteoReading, WeatherSnapshot and WeatherInfo objects. Each save method empties its table and
 * inserts fresh rows, writing fixed markers for absent values: -1000 for most numbers, -1 for
 * humidity, cloudiness and condition id, 0 for times and an empty icon. Database access is
 * serialized by a lock that getReadableDatabase, getWritableDatabase and tryReadableDatabase take
 * and keep, and that only close() releases. Every successful get must therefore be matched by one
 * close() on the same thread before another thread can open the database.
 */
package com.zenrotro.meteotask.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import weather.api.CurrentWeather;
import weather.api.DailyForecast;
import weather.api.HourlyForecast;
import weather.api.WeatherParts;
import weather.util.WeatherConditionMapper;

public class MeteoDatabaseHelper extends SQLiteOpenHelper
{
	
	/**
	 * File name handed to SQLiteOpenHelper; the table names used in the SQL below live inside this
	 * one database.
	 */
	public static final String DATABASE_NAME = "meteo";
	// Taken when a database is opened and released again by close()
	private final ReentrantLock dbLock = new ReentrantLock();

	MeteoDatabaseHelper(Context context)
	{
		// Schema version 6. A device holding an older version runs onUpgrade on first open; a new
		// install runs onCreate.
		super(context, DATABASE_NAME, null, 6);
	}

	/**
	 * Releases the lock even when the platform close throws. Because a ReentrantLock is owned per
	 * thread, this must run on the thread that opened the database. Each nested get on that thread
	 * needs its own close, since every lock() raises the hold count by one.
	 */
	@Override
	public void close()
	{
		try
		{
			super.close();
		}
		finally
		{
			dbLock.unlock();
		}
	}

	/**
	 * On success the lock stays held after the method returns, so the caller now owns the database
	 * until it calls close(). If opening fails, the lock is released before rethrowing, because no
	 * caller would ever reach a close() for it.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		dbLock.lock();
		try
		{
			return super.getReadableDatabase();
		}
		catch (Exception e)
		{
			dbLock.unlock();
			throw e;
		}
	}

	/**
	 * Same lock contract as getReadableDatabase: held on return, released only if opening fails.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		dbLock.lock();
		try
		{
			return super.getWritableDatabase();
		}
		catch (Exception e)
		{
			dbLock.unlock();
			throw e;
		}
	}

	/**
	 * Returns null unless the current table holds exactly one row; saveCurrent keeps it at zero or
	 * one by deleting before it inserts. If any column read throws, filling stops at that field
	 * and the partly filled reading is still returned. Absent values come back as the markers
	 * saveCurrent stored, for example -1000 for temp.
	 */
	public MeteoReading readCurrent(SQLiteDatabase db)
	{
		MeteoReading retval = new MeteoReading();

		// The empty argument array matters because the query has no placeholders.
		Cursor cur = db.rawQuery("SELECT * FROM current", new String[] {});
		// Checking the count before moving means the loop below runs exactly once.
		if (cur.getCount() != 1) {
			cur.close();
			return null;
		}
		while (cur.moveToNext())
		{
			try
			{
				retval.setTimeUpdated(cur.getLong(cur.getColumnIndex("time")));
				retval.setCloudiness(cur.getFloat(cur.getColumnIndex("cloudness")));
				retval.setSunrise(cur.getLong(cur.getColumnIndex("sunrise")));
				retval.setSunset(cur.getLong(cur.getColumnIndex("sunset")));
				retval.setTemperature(cur.getFloat(cur.getColumnIndex("temp")));
				retval.setHumidity(cur.getFloat(cur.getColumnIndex("humidity")));
				retval.setTemperatureMin(cur.getFloat(cur.getColumnIndex("tempMin")));
				retval.setTemperatureMax(cur.getFloat(cur.getColumnIndex("tempMax")));
				retval.setPressure(cur.getFloat(cur.getColumnIndex("pressure")));
				retval.setWindSpeed(cur.getFloat(cur.getColumnIndex("windspeed")));
				retval.setWindDirection(cur.getFloat(cur.getColumnIndex("winddir")));
				retval.setWeatherType(cur.getInt(cur.getColumnIndex("conditionId")));
				retval.setIconName(cur.getString(cur.getColumnIndex("icon")));
				retval.setLatitude(cur.getFloat(cur.getColumnIndex("lat")));
				retval.setLongitude(cur.getFloat(cur.getColumnIndex("lon")));
				retval.setRain1h(cur.getFloat(cur.getColumnIndex("rain1h")));
				retval.setRain3h(cur.getFloat(cur.getColumnIndex("rain3h")));
				retval.setSnow1h(cur.getFloat(cur.getColumnIndex("snow1h")));
				retval.setSnow3h(cur.getFloat(cur.getColumnIndex("snow3h")));
				// dewpoint and feelsliketemp exist only in the current table. They were added in
				// version 6, so databases upgraded from older versions carry them through the
				// ALTER statements in onUpgrade.
				retval.setDewPoint(cur.getFloat(cur.getColumnIndex("dewpoint")));
				retval.setFeelsLike(cur.getFloat(cur.getColumnIndex("feelsliketemp")));
			}
			catch (Exception ex) {}
		}
		cur.close();
		return retval;
	}


	/**
	 * The column names here must match those used by the read and save methods, since values are
	 * looked up by name. Only current has sunrise, sunset, dewpoint and feelsliketemp, and daily
	 * has no temp column.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String str = "CREATE TABLE current ( id INTEGER PRIMARY KEY, sunrise INTEGER, sunset INTEGER, " +
				"temp FLOAT, humidity FLOAT, tempMin FLOAT, tempMax FLOAT, pressure FLOAT, windspeed FLOAT, winddir FLOAT, " +
				"cloudness FLOAT, conditionId INTEGER, icon TEXT, lat FLOAT, lon FLOAT, time INTEGER, " +
				"rain1h FLOAT, rain3h FLOAT, snow1h FLOAT, snow3h FLOAT, dewpoint FLOAT, feelsliketemp FLOAT)";
		db.execSQL(str);
		db.execSQL("CREATE TABLE hourly ( id INTEGER PRIMARY KEY, time INTEGER, " +
				"temp FLOAT, humidity FLOAT, tempMin FLOAT, tempMax FLOAT, pressure FLOAT, windspeed FLOAT, winddir FLOAT, " +
				"cloudness FLOAT, conditionId INTEGER, icon TEXT, lat FLOAT, lon FLOAT, " +
				"rain1h FLOAT, rain3h FLOAT, snow1h FLOAT, snow3h FLOAT)");
		db.execSQL("CREATE TABLE daily ( id INTEGER PRIMARY KEY, time INTEGER, " +
				"humidity FLOAT, tempMin FLOAT, tempMax FLOAT, pressure FLOAT, windspeed FLOAT, winddir FLOAT, " +
				"cloudness FLOAT, conditionId INTEGER, icon TEXT, lat FLOAT, lon FLOAT, " +
				"rain1h FLOAT, rain3h FLOAT, snow1h FLOAT, snow3h FLOAT)");
	}
	
	/**
	 * Android calls this only when the stored version is lower than the constructor's 6. With
	 * version 6, any older database takes the first branch: the two new columns are added and
	 * existing rows are kept. For instance, upgrading from 5 gives old rows dewpoint and
	 * feelsliketemp of -1000, the same marker saveCurrent writes. The drop-and-recreate branch is
	 * reached only if the target version is something other than 6, and it discards all cached
	 * data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 6 && newVersion == 6)
		{
			db.execSQL("ALTER TABLE current ADD COLUMN dewpoint FLOAT DEFAULT -1000.0");
			db.execSQL("ALTER TABLE current ADD COLUMN feelsliketemp FLOAT DEFAULT -1000.0");
		}
		else 
		{
			db.execSQL("DROP TABLE IF EXISTS current");
			db.execSQL("DROP TABLE IF EXISTS hourly");
			db.execSQL("DROP TABLE IF EXISTS daily");
			onCreate(db);
		}
	}

	/**
	 * Selects rows whose time falls in the 24 hour window starting at date. With date = 1,000,000
	 * the window is 1,000,000 up to but not including 87,400,000, since 3600 * 1000 * 24 =
	 * 86,400,000. That product fits in an int and is then added to the long, so it does not
	 * overflow. Only the first row the cursor yields is used. Returns null when no row matches or
	 * when any column read throws.
	 */
	public WeatherSnapshot readDaily(SQLiteDatabase db, long date)
	{
		WeatherSnapshot retval = new WeatherSnapshot();
		
		// The bounds are concatenated into the SQL; both are numbers, so the text is a plain
		// numeric comparison.
		Cursor cur = db.rawQuery("SELECT * FROM daily WHERE time >= " + date + " AND time < " + (date + 3600 * 1000 * 24), new String[] {});
		if (!cur.moveToFirst()) { cur.close(); return null; }
		try
		{
			retval.setTimestamp(cur.getLong(cur.getColumnIndex("time")));
			retval.setCloudiness(cur.getFloat(cur.getColumnIndex("cloudness")));
			retval.setHumidity(cur.getFloat(cur.getColumnIndex("humidity")));
			retval.setTemperatureMin(cur.getFloat(cur.getColumnIndex("tempMin")));
			retval.setTemperatureMax(cur.getFloat(cur.getColumnIndex("tempMax")));
			retval.setPressure(cur.getFloat(cur.getColumnIndex("pressure")));
			retval.setWindSpeed(cur.getFloat(cur.getColumnIndex("windspeed")));
			retval.setWindDirection(cur.getFloat(cur.getColumnIndex("winddir")));
			retval.setConditionCode(cur.getInt(cur.getColumnIndex("conditionId")));
			retval.setIconName(cur.getString(cur.getColumnIndex("icon")));
			retval.setLatitude(cur.getFloat(cur.getColumnIndex("lat")));
			retval.setLongitude(cur.getFloat(cur.getColumnIndex("lon")));
			retval.setRain1h(cur.getFloat(cur.getColumnIndex("rain1h")));
			retval.setRain3h(cur.getFloat(cur.getColumnIndex("rain3h")));
			retval.setSnow1h(cur.getFloat(cur.getColumnIndex("snow1h")));
			retval.setSnow3h(cur.getFloat(cur.getColumnIndex("snow3h")));
		}
		catch (Exception ex) { return null; }
		finally 
		{
			cur.close(); 
		}
		return retval;
	}
	
	/**
	 * Uses the row with id 1 as the first forecast day. saveDaily empties daily before inserting,
	 * and SQLite gives the first row inserted into an empty table with an INTEGER PRIMARY KEY the
	 * id 1. That row is the first forecast entry that has a date. Returns null when the table is
	 * empty.
	 */
	public Date readFirstDay(SQLiteDatabase db)
	{
		Cursor cur = db.rawQuery("SELECT time AS firstDay FROM daily WHERE id=1", new String[] {});
		int column = cur.getColumnIndex("firstDay");
		if (column == -1) { cur.close(); return null; }
		if (cur.moveToPosition(0) == false) { cur.close(); return null; }
		long time = cur.getLong(column);
		cur.close();
		return new Date(time);
	}
	
	/**
	 * Matches one exact timestamp in milliseconds, so date must equal a stored hourly time to the
	 * millisecond. Returns null when nothing matches or a column read fails.
	 */
	public WeatherInfo readHourly(SQLiteDatabase db, long date)
	{
		WeatherInfo retval = new WeatherInfo();
		
		Cursor cur = db.rawQuery("SELECT * FROM hourly WHERE time=" + date, new String[] {});
		if (!cur.moveToFirst()) { cur.close(); return null; }
		try
		{
			retval.setTimestamp(cur.getLong(cur.getColumnIndex("time")));
			retval.setCloudiness(cur.getFloat(cur.getColumnIndex("cloudness")));
			retval.setTemperature(cur.getFloat(cur.getColumnIndex("temp")));
			retval.setHumidity(cur.getFloat(cur.getColumnIndex("humidity")));
			retval.setMinTemp(cur.getFloat(cur.getColumnIndex("tempMin")));
			retval.setMaxTemp(cur.getFloat(cur.getColumnIndex("tempMax")));
			retval.setPressure(cur.getFloat(cur.getColumnIndex("pressure")));
			retval.setWindSpeed(cur.getFloat(cur.getColumnIndex("windspeed")));
			retval.setWindDirection(cur.getFloat(cur.getColumnIndex("winddir")));
			retval.setCondition(cur.getInt(cur.getColumnIndex("conditionId")));
			retval.setIconName(cur.getString(cur.getColumnIndex("icon")));
			retval.setLatitude(cur.getFloat(cur.getColumnIndex("lat")));
			retval.setLongitude(cur.getFloat(cur.getColumnIndex("lon")));
			retval.setRain1h(cur.getFloat(cur.getColumnIndex("rain1h")));
			retval.setRain3h(cur.getFloat(cur.getColumnIndex("rain3h")));
			retval.setSnow1h(cur.getFloat(cur.getColumnIndex("snow1h")));
			retval.setSnow3h(cur.getFloat(cur.getColumnIndex("snow3h")));
		}
		catch (Exception ex) { return null; }
		finally 
		{
			cur.close(); 
		}
		
		return retval;
	}
	
	/**
	 * Deletes every row from all three tables but keeps their schema, so the next saves and reads
	 * work without onCreate.
	 */
	public void clearAll(SQLiteDatabase db)
	{
		db.delete("current", null, null);
		db.delete("hourly", null, null);
		db.delete("daily", null, null);
	}

	// Returns null instead of waiting when the database is already in use
	public SQLiteDatabase tryReadableDatabase()
	{
		// tryLock succeeds at once if the lock is free or already held by this thread; otherwise
		// this returns null without blocking. On success the caller must call close() just as
		// after getReadableDatabase.
		if (dbLock.tryLock()) {
			try {
				return super.getReadableDatabase();
			} catch (Exception e) {
				dbLock.unlock();
				throw e;
			}
		}
		return null;
	}

	// Missing values are stored as -1000 (-1 for humidity and cloudness, 0 for times)
	public void saveCurrent(SQLiteDatabase db, CurrentWeather res)
	{
		ContentValues values = new ContentValues();
		if (res.getConditionCount() == 0) { return; }
		// Only the first condition is copied, so any further conditions in the response are
		// ignored.
		WeatherParts.Condition[] conditions = new WeatherParts.Condition[1];
		for (int i = 0; i < 1; i++)
		{
			conditions[i] = res.getCondition(i);
		}
		try
		{
			WeatherParts.Condition cond = conditions[0];
			values.put("conditionId", WeatherConditionMapper.conditionFor(cond.getId()).getCode());
		}
		catch (Exception ex) { return; }
		if (conditions[0].hasIcon()) values.put("icon", conditions[0].getIcon());
		else values.put("icon", "");
		
		// Deleting here, after the early returns, guarantees the single insert at the end leaves
		// exactly one row for readCurrent.
		db.delete("current", null, null);
		// The response type carries no dew point or feels-like value, so these columns always
		// receive the missing marker from this method.
		values.put("dewpoint", -1000.0f);
		values.put("feelsliketemp", -1000.0f);
		// Times are stored as epoch milliseconds from Date.getTime(); 0 marks a missing time.
		if (res.hasDateTime()) values.put("time", res.getDateTime().getTime());
		else values.put("time", 0L);
		if (res.hasClouds())
		{
			WeatherParts.Cloudness clouds = res.getClouds();
			if (clouds.hasValue()) values.put("cloudness", clouds.getValue());
			else values.put("cloudness", -1.0f);
		}
		else values.put("cloudness", -1.0f);
		if (res.hasMainReading())
		{
			WeatherParts.TempReading t = res.getMainReading();
			if (t.hasHumidity()) values.put("humidity", t.getHumidity());
			else values.put("humidity", -1.0f);
			if (t.hasTempMax()) values.put("tempMax", t.getTempMax());
			else values.put("tempMax", -1000.0f);
			if (t.hasTempMin()) values.put("tempMin", t.getTempMin());
			else values.put("tempMin", -1000.0f);
			if (t.hasPressure()) values.put("pressure", t.getPressure());
			else values.put("pressure", -1000.0f);
			if (t.hasTemp()) values.put("temp", t.getTemp());
			else values.put("temp", -1000.0f);
		}
		else
		{
			values.put("temp", -1000.0f);
			values.put("pressure", -1000.0f);
			values.put("tempMin", -1000.0f);
			values.put("tempMax", -1000.0f);
			values.put("humidity", -1.0f);
		}
		
		if (res.hasSunTimes())
		{
			CurrentWeather.SunTimes suns = res.getSunTimes();
			if (suns.hasSunrise()) values.put("sunrise", suns.getSunrise().getTime());
			else values.put("sunrise", 0L);
			if (suns.hasSunset()) values.put("sunset", suns.getSunset().getTime());
			else values.put("sunset", 0L);
		}
		else
		{
			values.put("sunrise", 0L);
			values.put("sunset", 0L);
		}
		
		if (res.hasWind())
		{
			WeatherParts.WindReading w = res.getWind();
			if (w.hasSpeed()) values.put("windspeed", w.getSpeed());
			else values.put("windspeed", -1000.0f);
			if (w.hasDirection()) values.put("winddir", w.getDirection());
			else values.put("winddir", -1000.0f);
		}
		else
		{
			values.put("windspeed", -1000.0f);
			values.put("winddir", -1000.0f);
		}

		// Latitude and longitude are stored only as a pair; if either is missing, both get -1000.
		if ((res.hasCoordinates()) && (res.getCoordinates().hasLatitude()) && (res.getCoordinates().hasLongitude()))
		{
			values.put("lat", res.getCoordinates().getLatitude());
			values.put("lon", res.getCoordinates().getLongitude());
		}
		else
		{
			values.put("lat", -1000.0f);
			values.put("lon", -1000.0f);
		}
		
		if (res.hasRain())
		{
			CurrentWeather.RainAmounts r = res.getRain();
			if (r.hasOneHour()) values.put("rain1h", r.getOneHour());
			else values.put("rain1h", -1000.0f);
			if (r.hasThreeHours()) values.put("rain3h", r.getThreeHours());
			else values.put("rain3h", -1000.0f);
		}
		else
		{
			values.put("rain1h", -1000.0f);
			values.put("rain3h", -1000.0f);
		}

		if (res.hasSnow())
		{
			CurrentWeather.SnowAmounts r = res.getSnow();
			if (r.hasOneHour()) values.put("snow1h", r.getOneHour());
			else values.put("snow1h", -1000.0f);
			if (r.hasThreeHours()) values.put("snow3h", r.getThreeHours());
			else values.put("snow3h", -1000.0f);
		}
		else
		{
			values.put("snow1h", -1000.0f);
			values.put("snow3h", -1000.0f);
		}
		
		db.insert("current", null, values);
	}

	/**
	 * Writes one daily row per forecast entry that has a date; entries without one are skipped.
	 * Does nothing, and keeps existing rows, when the forecast has no entries.
	 */
	public void saveDaily(SQLiteDatabase db, DailyForecast res)
	{
		float latitude = -1000;
		float longitude = -1000;
		if (res.getEntryCount() == 0) return;
		
		// City coordinates apply to every row; they stay -1000 unless both latitude and longitude
		// are present.
		if ((res.hasCity()) && (res.getCity().hasCoordinates()) && (res.getCity().getCoordinates().hasLatitude()) && (res.getCity().getCoordinates().hasLongitude()))
		{ 
			latitude = res.getCity().getCoordinates().getLatitude();
			longitude = res.getCity().getCoordinates().getLongitude();
		}
		
		// From here on the old rows are gone. If a condition id fails to map in the loop, the
		// method returns: rows inserted earlier in the loop stay and later entries are not
		// written.
		db.delete("daily", null, null);

		for (int j = 0; j < res.getEntryCount(); j++)
		{
			ContentValues values = new ContentValues();
			DailyForecast.DailyEntry t = res.getEntry(j);
			if (!t.hasDateTime()) continue;
			values.put("time", t.getDateTime().getTime());
			values.put("lat", latitude);
			values.put("lon", longitude);
			// No condition gives conditionId -1 and an empty icon, the same markers used when the
			// condition has no id.
			if (t.getConditionCount() == 0)
			{
				values.put("conditionId", -1);
				values.put("icon", "");
			}
			else
			{
				WeatherParts.Condition[] conditions = new WeatherParts.Condition[1];
				for (int i = 0; i < 1; i++)
				{
					conditions[i] = t.getCondition(i);
				}
				WeatherParts.Condition cond = conditions[0];
				if (!cond.hasId()) { values.put("conditionId", -1); }
				else
				{
					try
					{
						values.put("conditionId", WeatherConditionMapper.conditionFor(cond.getId()).getCode());
					}
					catch (Exception ex) { return; }
				}
				if (conditions[0].hasIcon()) values.put("icon", conditions[0].getIcon());
				else values.put("icon", "");
			}
			if (t.hasHumidity()) values.put("humidity", t.getHumidity());
			else values.put("humidity", -1.0f);
			if (t.hasPressure()) values.put("pressure", t.getPressure());
			else values.put("pressure", -1000.0f);
			// A null temps object is treated like one with neither minimum nor maximum.
			DailyForecast.DailyEntry.DailyTemps temps = t.getTemps();
			if (temps != null)
			{
				if (temps.hasMax()) values.put("tempMax", temps.getMax());
				else values.put("tempMax", -1000.0f);
				if (temps.hasMin()) values.put("tempMin", temps.getMin());
				else values.put("tempMin", -1000.0f);
			}
			else
			{
				values.put("tempMin", -1000.0f);
				values.put("tempMax", -1000.0f);
			}
			// Daily cloudiness is read as a direct value, unlike the current and hourly paths,
			// which unwrap a Cloudness object.
			if (t.hasClouds()) values.put("cloudness", t.getClouds());
			else values.put("cloudness", -1.0f);
			if (t.hasWindSpeed()) values.put("windspeed", t.getWindSpeed());
			else values.put("windspeed", -1000.0f);
			if (t.hasWindDirection()) values.put("winddir", t.getWindDirection());
			else values.put("winddir", -1000.0f);
			if (t.hasRain())
			{
				DailyForecast.DailyEntry.DailyRain r = t.getRain();
				if (r.hasOneHour()) values.put("rain1h", r.getOneHour());
				else values.put("rain1h", -1000.0f);
				if (r.hasThreeHours()) values.put("rain3h", r.getThreeHours());
				else values.put("rain3h", -1000.0f);
			}
			else
			{
				values.put("rain1h", -1000.0f);
				values.put("rain3h", -1000.0f);
			}
			
			if (t.hasSnow())
			{
				DailyForecast.DailyEntry.DailySnow s = t.getSnow();
				if (s.hasOneHour()) values.put("snow1h", s.getOneHour());
				else values.put("snow1h", -1000.0f);
				if (s.hasThreeHours()) values.put("snow3h", s.getThreeHours());
				else values.put("snow3h", -1000.0f);
			}
			else
			{
				values.put("snow1h", -1000.0f);
				values.put("snow3h", -1000.0f);
			}
			
			db.insert("daily", null, values);
		}
	}
	
	/**
	 * Same flow as saveDaily for the hourly table: returns early on an empty forecast, applies
	 * city coordinates to every row, skips entries without a date and uses the same missing
	 * markers.
	 */
	public void saveHourly(SQLiteDatabase db, HourlyForecast res)
	{
		float latitude = -1000;
		float longitude = -1000;
		if (res.getEntryCount() == 0) return;
		
		if ((res.hasCity()) && (res.getCity().hasCoordinates()) && (res.getCity().getCoordinates().hasLatitude()) && (res.getCity().getCoordinates().hasLongitude()))
		{ 
			latitude = res.getCity().getCoordinates().getLatitude();
			longitude = res.getCity().getCoordinates().getLongitude();
		}
		
		// Once this delete runs, a condition mapping failure in the loop leaves only the rows
		// inserted before it.
		db.delete("hourly", null, null);

		for (int j = 0; j < res.getEntryCount(); j++)
		{
			ContentValues values = new ContentValues();
			HourlyForecast.HourlyEntry t = res.getEntry(j);
			if (!t.hasDateTime()) continue;
			values.put("time", t.getDateTime().getTime());
			values.put("lat", latitude);
			values.put("lon", longitude);
			if (t.getConditionCount() == 0)
			{
				values.put("conditionId", -1);
				values.put("icon", "");
			}
			else
			{
				WeatherParts.Condition[] conditions = new WeatherParts.Condition[1];
				for (int i = 0; i < 1; i++)
				{
					conditions[i] = t.getCondition(i);
				}
				WeatherParts.Condition cond = conditions[0];
				if (!cond.hasId()) { values.put("conditionId", -1); }
				else
				{
					try
					{
						values.put("conditionId", WeatherConditionMapper.conditionFor(cond.getId()).getCode());
					}
					catch (Exception ex) { return; }
				}
				if (conditions[0].hasIcon()) values.put("icon", conditions[0].getIcon());
				else values.put("icon", "");
			}
			if (t.hasClouds())
			{
				WeatherParts.Cloudness cl = t.getClouds();
				if (cl.hasValue()) values.put("cloudness", cl.getValue());
				else values.put("cloudness", -1.0f);
			}
			else values.put("cloudness", -1.0f);
			// The main reading supplies temp, the range, pressure and humidity together; without
			// it all five get their missing markers.
			if (t.hasMainReading())
			{
				WeatherParts.TempReading temp = t.getMainReading();
				if (temp.hasHumidity()) values.put("humidity", temp.getHumidity());
				else values.put("humidity", -1.0f);
				if (temp.hasTempMax()) values.put("tempMax", temp.getTempMax());
				else values.put("tempMax", -1000.0f);
				if (temp.hasTempMin()) values.put("tempMin", temp.getTempMin());
				else values.put("tempMin", -1000.0f);
				if (temp.hasPressure()) values.put("pressure", temp.getPressure());
				else values.put("pressure", -1000.0f);
				if (temp.hasTemp()) values.put("temp", temp.getTemp());
				else values.put("temp", -1000.0f);
			}
			else
			{
				values.put("temp", -1000.0f);
				values.put("pressure", -1000.0f);
				values.put("tempMin", -1000.0f);
				values.put("tempMax", -1000.0f);
				values.put("humidity", -1.0f);
			}
			if (t.hasWind())
			{
				WeatherParts.WindReading w = t.getWind();
				if (w.hasSpeed()) values.put("windspeed", w.getSpeed());
				else values.put("windspeed", -1000.0f);
				if (w.hasDirection()) values.put("winddir", w.getDirection());
				else values.put("winddir", -1000.0f);
			}
			else
			{
				values.put("winddir", -1000.0f);
				values.put("windspeed", -1000.0f);
			}
			
			if (t.hasRain())
			{
				HourlyForecast.HourlyEntry.HourlyRain r = t.getRain();
				if (r.hasOneHour()) values.put("rain1h", r.getOneHour());
				else values.put("rain1h", -1000.0f);
				if (r.hasThreeHours()) values.put("rain3h", r.getThreeHours());
				else values.put("rain3h", -1000.0f);
			}
			else
			{
				values.put("rain1h", -1000.0f);
				values.put("rain3h", -1000.0f);
			}
			
			if (t.hasSnow())
			{
				HourlyForecast.HourlyEntry.HourlySnow s = t.getSnow();
				if (s.hasOneHour()) values.put("snow1h", s.getOneHour());
				else values.put("snow1h", -1000.0f);
				if (s.hasThreeHours()) values.put("snow3h", s.getThreeHours());
				else values.put("snow3h", -1000.0f);
			}
			else
			{
				values.put("snow1h", -1000.0f);
				values.put("snow3h", -1000.0f);
			}
			
			// Each entry is inserted separately, and ids are assigned in entry order starting from
			// 1 after the delete.
			db.insert("hourly", null, values);
		}
	}
}
