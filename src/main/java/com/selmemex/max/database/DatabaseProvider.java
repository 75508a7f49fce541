/*
 * Wraps one SQLite database behind static methods, each taking a Context. getDatabase lazily
 * builds one shared helper bound to the application context and returns its writable database on
 * every call, and every read and write goes through it. Goal and alarm rows are upserted by
 * profile ID, and profiles by name. Hour and day history use a plain insert or update on a
 * (profile_id, date) key, so the caller must pick the right one. Every query closes its cursor in
 * a finally block and builds new bean objects.
 */
package com.selmemex.max.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;

import java.util.Calendar;

/**
 * The app's SQLite store: profiles, each profile's goal and alarms, and the band's history by hour
 * and by day. Dates are kept as milliseconds: an hour row at the start of its hour, a day row at
 * 00:00 of its day.
 */
public class DatabaseProvider {

	private static final String DB_NAME = "wristband.db";
	/**
	 * Version 1 makes onCreate build all five tables on the first open; onUpgrade leaves existing
	 * tables as they are.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_PROFILE = "profile";
	private static final String TABLE_GOAL = "goal";
	private static final String TABLE_ALARM = "alarm";
	private static final String TABLE_HISTORY_HOUR = "history_hour";
	private static final String TABLE_HISTORY_DAY = "history_day";

	/**
	 * These are selection clauses whose ? slots args fills in order: the profile ID, then either a
	 * date or a day range in milliseconds, start included and end excluded.
	 */
	private static final String WHERE_PROFILE = "profile_id=?";
	private static final String WHERE_PROFILE_DATE = "profile_id=? AND date=?";
	private static final String WHERE_PROFILE_DAY = "profile_id=? AND date>=? AND date<?";

	/**
	 * There is one helper for the process, created on first use and guarded by getDatabase.
	 */
	private static DatabaseHelper databaseHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * This is the application context the helper was built with, compared on each getDatabase
		 * call.
		 */
		private final Context context;

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; saveProfile matches
			// on the UNIQUE name.
			db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, gender INTEGER,"
					+ " height REAL, weight REAL, language TEXT, datetime_begin INTEGER, datetime_end INTEGER)");
			// Making profile_id the primary key allows one goal row per profile; the alarm table
			// does the same for all three alarms.
			db.execSQL("CREATE TABLE " + TABLE_GOAL + " (profile_id INTEGER PRIMARY KEY, step INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_ALARM + " (profile_id INTEGER PRIMARY KEY, state INTEGER, hour INTEGER,"
					+ " minute INTEGER, state_1 INTEGER, hour_1 INTEGER, minute_1 INTEGER, state_2 INTEGER,"
					+ " hour_2 INTEGER, minute_2 INTEGER)");
			// The composite key allows one hour row per profile for each exact millisecond.
			db.execSQL("CREATE TABLE " + TABLE_HISTORY_HOUR + " (profile_id INTEGER, date INTEGER, step INTEGER,"
					+ " sleep_grade INTEGER, burn REAL, PRIMARY KEY (profile_id, date))");
			db.execSQL("CREATE TABLE " + TABLE_HISTORY_DAY + " (profile_id INTEGER, date INTEGER, step INTEGER,"
					+ " sleep_quality INTEGER, burn REAL, deep_sleep_hour INTEGER, light_sleep_hour INTEGER,"
					+ " active_hour INTEGER, PRIMARY KEY (profile_id, date))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * It is synchronized so that two threads cannot both build a helper. A new helper is built
	 * only on first use or when the application context differs from the stored one.
	 */
	private static synchronized SQLiteDatabase getDatabase(Context context) {
		Context appContext = context.getApplicationContext();
		if (databaseHelper == null || databaseHelper.context != appContext) {
			databaseHelper = new DatabaseHelper(appContext);
		}
		// The helper opens or creates the file on first use and returns the already open database
		// after that.
		return databaseHelper.getWritableDatabase();
	}

	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf turns a null into the text "null", so a null name queries for that
			// literal name.
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/** Updates the rows that match, or inserts the values where none does. */
	private static void save(Context context, String table, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = getDatabase(context);
		// The update runs first so an existing row keeps its key, and a row is inserted only when
		// nothing matched. For example, saveGoal for profile 3 with no goal row updates 0 rows and
		// then inserts a row with profile_id 3.
		if (db.update(table, values, where, whereArgs) == 0) {
			db.insert(table, null, values);
		}
	}

	private static long dayStart(Calendar day) {
		// The calendar is cloned so the caller's one is not moved, and the cut is made in that
		// calendar's own time zone. For example, a day at 14:35:12.345 becomes the same day at
		// 00:00:00.000.
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start.getTimeInMillis();
	}

	private static String[] dayArgs(int profileID, Calendar day) {
		long start = dayStart(day);
		Calendar next = (Calendar) day.clone();
		// The clone keeps the calendar's time zone, so the end is computed in the same zone as the
		// start.
		next.setTimeInMillis(start);
		// Adding one calendar day, rather than 24 hours of milliseconds, reaches the next midnight
		// even on days of 23 or 25 hours at a clock change.
		next.add(Calendar.DATE, 1);
		return args(profileID, start, next.getTimeInMillis());
	}

	private static Calendar calendar(long millis) {
		// It uses the device's default time zone, so a stored instant comes back in local time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/************************* profile **************************/

	public static Profile queryProfile(Context context, String name) {
		// The name column is UNIQUE, so at most one row can match; no match returns null.
		Cursor c = getDatabase(context).query(TABLE_PROFILE, null, "name=?", args(name), null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Profile profile = new Profile();
			// getColumnIndexOrThrow throws IllegalArgumentException if the column is not in the
			// result.
			profile.setID(c.getInt(c.getColumnIndexOrThrow("_id")));
			profile.setName(c.getString(c.getColumnIndexOrThrow("name")));
			profile.setGender(c.getInt(c.getColumnIndexOrThrow("gender")));
			profile.setHeight(c.getDouble(c.getColumnIndexOrThrow("height")));
			profile.setWeight(c.getDouble(c.getColumnIndexOrThrow("weight")));
			profile.setLanguage(c.getString(c.getColumnIndexOrThrow("language")));
			profile.setDatetimeBegin(c.getInt(c.getColumnIndexOrThrow("datetime_begin")));
			profile.setDatetimeEnd(c.getInt(c.getColumnIndexOrThrow("datetime_end")));
			return profile;
		} finally {
			c.close();
		}
	}

	/** Inserts the profile, or updates the one with the same name. */
	public static void saveProfile(Context context, Profile profile) {
		// ID is not put, so a new row gets its _id from SQLite and an existing row keeps its own.
		// A changed name matches no row, so it inserts a new profile and leaves the old one in
		// place.
		ContentValues values = new ContentValues();
		values.put("name", profile.getName());
		values.put("gender", profile.getGender());
		values.put("height", profile.getHeight());
		values.put("weight", profile.getWeight());
		values.put("language", profile.getLanguage());
		values.put("datetime_begin", profile.getDatetimeBegin());
		values.put("datetime_end", profile.getDatetimeEnd());
		save(context, TABLE_PROFILE, values, "name=?", args(profile.getName()));
	}

	/************************* goal and alarm **************************/

	public static Goal queryGoal(Context context, int profileID) {
		// It returns null when the profile has no goal row; callers then fall back to a default.
		Cursor c = getDatabase(context).query(TABLE_GOAL, null, WHERE_PROFILE, args(profileID), null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Goal goal = new Goal();
			goal.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
			return goal;
		} finally {
			c.close();
		}
	}

	public static void saveGoal(Context context, int profileID, Goal goal) {
		ContentValues values = new ContentValues();
		// profile_id is in the values so the insert path creates the row under it; on update it
		// rewrites the same value.
		values.put("profile_id", profileID);
		values.put("step", goal.getStep());
		save(context, TABLE_GOAL, values, WHERE_PROFILE, args(profileID));
	}

	public static Alarm queryAlarm(Context context, int profileID) {
		// One row holds all three alarms; it returns null when the profile has none yet.
		Cursor c = getDatabase(context).query(TABLE_ALARM, null, WHERE_PROFILE, args(profileID), null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Alarm alarm = new Alarm();
			alarm.setState(c.getInt(c.getColumnIndexOrThrow("state")));
			alarm.setHour(c.getInt(c.getColumnIndexOrThrow("hour")));
			alarm.setMinute(c.getInt(c.getColumnIndexOrThrow("minute")));
			alarm.setState_1(c.getInt(c.getColumnIndexOrThrow("state_1")));
			alarm.setHour_1(c.getInt(c.getColumnIndexOrThrow("hour_1")));
			alarm.setMinute_1(c.getInt(c.getColumnIndexOrThrow("minute_1")));
			alarm.setState_2(c.getInt(c.getColumnIndexOrThrow("state_2")));
			alarm.setHour_2(c.getInt(c.getColumnIndexOrThrow("hour_2")));
			alarm.setMinute_2(c.getInt(c.getColumnIndexOrThrow("minute_2")));
			return alarm;
		} finally {
			c.close();
		}
	}

	public static void saveAlarm(Context context, int profileID, Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("state", alarm.getState());
		values.put("hour", alarm.getHour());
		values.put("minute", alarm.getMinute());
		values.put("state_1", alarm.getState_1());
		values.put("hour_1", alarm.getHour_1());
		values.put("minute_1", alarm.getMinute_1());
		values.put("state_2", alarm.getState_2());
		values.put("hour_2", alarm.getHour_2());
		values.put("minute_2", alarm.getMinute_2());
		save(context, TABLE_ALARM, values, WHERE_PROFILE, args(profileID));
	}

	/************************* history by hour **************************/

	public static HistoryHour queryHistoryHour(Context context, int profileID, Calendar date) {
		// It matches the exact millisecond, so date must equal the instant the row was written
		// with; any other time in the same hour finds nothing.
		Cursor c = getDatabase(context).query(TABLE_HISTORY_HOUR, null, WHERE_PROFILE_DATE,
				args(profileID, date.getTimeInMillis()), null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			HistoryHour historyHour = new HistoryHour();
			// The date is rebuilt as a new Calendar in the default time zone from the stored
			// milliseconds.
			historyHour.setDate(calendar(c.getLong(c.getColumnIndexOrThrow("date"))));
			historyHour.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
			historyHour.setSleepGrade(c.getInt(c.getColumnIndexOrThrow("sleep_grade")));
			historyHour.setBurn(c.getDouble(c.getColumnIndexOrThrow("burn")));
			return historyHour;
		} finally {
			c.close();
		}
	}

	private static ContentValues historyHourValues(int profileID, HistoryHour historyHour) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		// The date is written as given and is not rounded to its hour.
		values.put("date", historyHour.getDate().getTimeInMillis());
		values.put("step", historyHour.getStep());
		values.put("sleep_grade", historyHour.getSleepGrade());
		values.put("burn", historyHour.getBurn());
		return values;
	}

	public static void insertHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		// If a row with the same profile and millisecond exists, the insert fails;
		// SQLiteDatabase.insert then returns -1 instead of throwing, and nothing changes.
		getDatabase(context).insert(TABLE_HISTORY_HOUR, null, historyHourValues(profileID, historyHour));
	}

	public static void updateHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		// Rows are found by the hour's own date, and nothing is written when none matches, so the
		// first write for an hour must go through insertHistoryHour.
		getDatabase(context).update(TABLE_HISTORY_HOUR, historyHourValues(profileID, historyHour), WHERE_PROFILE_DATE,
				args(profileID, historyHour.getDate().getTimeInMillis()));
	}

	public static void deleteADayHistoryHour(Context context, int profileID, Calendar day) {
		// It removes every hour from that day's 00:00 up to, but not including, the next day's
		// 00:00.
		getDatabase(context).delete(TABLE_HISTORY_HOUR, WHERE_PROFILE_DAY, dayArgs(profileID, day));
	}

	/** Removes every hour row, of every profile, that starts later than now. */
	public static void deleteHistoryAfterNow(Context context, Calendar now) {
		// The comparison is strict, so a row dated exactly at now is kept.
		getDatabase(context).delete(TABLE_HISTORY_HOUR, "date>?", args(now.getTimeInMillis()));
	}

	/************************* history by day **************************/

	public static HistoryDay queryHistoryDate(Context context, int profileID, Calendar date) {
		Cursor c = getDatabase(context).query(TABLE_HISTORY_DAY, null, WHERE_PROFILE_DATE,
				args(profileID, dayStart(date)), null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			HistoryDay historyDay = new HistoryDay();
			historyDay.setDate(calendar(c.getLong(c.getColumnIndexOrThrow("date"))));
			historyDay.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
			historyDay.setSleepQuality(c.getInt(c.getColumnIndexOrThrow("sleep_quality")));
			historyDay.setBurn(c.getDouble(c.getColumnIndexOrThrow("burn")));
			historyDay.setDeepSleepHour(c.getInt(c.getColumnIndexOrThrow("deep_sleep_hour")));
			historyDay.setLightSleepHour(c.getInt(c.getColumnIndexOrThrow("light_sleep_hour")));
			historyDay.setActiveHour(c.getInt(c.getColumnIndexOrThrow("active_hour")));
			return historyDay;
		} finally {
			c.close();
		}
	}

	private static ContentValues historyDayValues(int profileID, HistoryDay historyDay) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		// Every day row is written at 00:00, and the queries by dayStart and by day range rely on
		// that.
		values.put("date", dayStart(historyDay.getDate()));
		values.put("step", historyDay.getStep());
		values.put("sleep_quality", historyDay.getSleepQuality());
		values.put("burn", historyDay.getBurn());
		values.put("deep_sleep_hour", historyDay.getDeepSleepHour());
		values.put("light_sleep_hour", historyDay.getLightSleepHour());
		values.put("active_hour", historyDay.getActiveHour());
		return values;
	}

	public static void insertHistoryDate(Context context, int profileID, HistoryDay historyDay) {
		// If the profile already has a row for that day, the insert returns -1 and nothing
		// changes.
		getDatabase(context).insert(TABLE_HISTORY_DAY, null, historyDayValues(profileID, historyDay));
	}

	public static void updateHistoryDate(Context context, int profileID, HistoryDay historyDay) {
		// Like updateHistoryHour, it changes nothing when the day has no row yet.
		getDatabase(context).update(TABLE_HISTORY_DAY, historyDayValues(profileID, historyDay), WHERE_PROFILE_DATE,
				args(profileID, dayStart(historyDay.getDate())));
	}

	public static void deleteHistoryDate(Context context, int profileID, Calendar day) {
		// It deletes by range, so the day's row is removed whatever time within that day it is
		// stored at.
		getDatabase(context).delete(TABLE_HISTORY_DAY, WHERE_PROFILE_DAY, dayArgs(profileID, day));
	}

	/** Empties every table. */
	public static void deleteAllTable(Context context) {
		// Only rows are removed; the tables and the open database stay. Without AUTOINCREMENT, new
		// profile _id values start again from 1 afterwards.
		SQLiteDatabase db = getDatabase(context);
		for (String table : new String[] {TABLE_PROFILE, TABLE_GOAL, TABLE_ALARM, TABLE_HISTORY_HOUR, TABLE_HISTORY_DAY}) {
			db.delete(table, null, null);
		}
	}
}
