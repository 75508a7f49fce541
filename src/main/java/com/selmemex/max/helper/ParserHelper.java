/*
 * Converts between the app's settings and the wristband's messages in both directions. Outgoing
 * commands are either bracketed text with '@'-separated fields, such as [A0@...] and [B0@n], or
 * fixed 20-byte frames whose first byte selects the command. Incoming replies are parsed into
 * HistoryHour lists or a DataRead holding three HistoryDay records. Settings are read from the
 * profile named in the "KEY_WRISTBAND" preferences and from DatabaseProvider alarm and goal rows
 * keyed by BluetoothActivity.initProfileID. parseActivity keeps a running per-hour step total in
 * static fields that persist across calls, so the order in which replies are parsed changes the
 * totals it reports.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.splash.BluetoothActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ParserHelper {

	/**
	 * Hour of the most recently parsed activity record; it starts at 0 and is never reset by
	 * setSteps.
	 */
	private static int beginHours = 0;
	/**
	 * Running step total for the hour in beginHours, carried from one parseActivity call to the
	 * next.
	 */
	private static int steps = 0;
	/**
	 * Profile fallbacks used by parse35mmValue when a profile is missing or stores 0 for height or
	 * weight.
	 */
	public final static double DEFAULT_WEIGHT = 60; 
    public final static double DEFAULT_HEIGHT =175;  
    public final static int DEFAULT_GENDER = 1;
    public final static double DEFAULT_STEP_DISTANCE = 78.75;
    public final static int DEFAULT_GOAL_BURN = 100;
    public final static int DEFAULT_GOAL_STEP = 2000;
    public final static double DEFAULT_GOAL_SLEEP = 8;
    public final static int DEFAULT_GOAL = 2000;
    /**
     * Written in place of a real alarm time when no alarm row exists or a slot's state is 1.
     */
    public final static int DEFAULT_ALARM_HOUR = 99;
    public final static int DEFAULT_ALARM_MINUTE = 0;
    public final static int DEFAULT_ALARM_REPEAT = 0;
    public final static int DEFAULT_ALARM_STATE = 0;  
    /**
     * Default day window in whole hours; getSettingValue also sends the reversed pair (end to
     * begin) as the second window.
     */
    public final static int DEFAULT_DAY_TIME_BEGIN = 9;  
    public final static int DEFAULT_DAY_TIME_END = 21; 
    
    
	/**
	 * Overwrites only the running total, so the next record starts from this value if its hour
	 * matches beginHours.
	 */
	public static void setSteps(int step) {
		ParserHelper.steps = step;
	}

	/**
	 * Expects value split on '@' into exactly 4 or 5 fields, with field 2 as an 8-digit yyyyMMdd
	 * date and field 3 as ';'-separated records of four comma values; any other shape returns an
	 * empty list. Field 4 of the 5-field form is not read.
	 */
	public static List<HistoryHour> parseActivity(Context context,
			String value) {
		List<HistoryHour> historyhourList = new ArrayList<HistoryHour>();
		String[] strResultArray = value.split("@");
		System.out.println("value split = " + value.split("@"));
		System.out.println("strResultArray.lenth = " + strResultArray.length);
		// Both branches below parse the same way; the 4-field branch returns right after its loop,
		// and the 5-field branch reaches the final return with the same list.
		if (strResultArray.length == 4) {
			String strDate = strResultArray[2];
			int length = strDate.length();
			System.out.println("length = " + length);
				// The date digits are split by position as yyyy, MM and dd; a date field that is
				// not 8 characters yields an empty list.
				if (length == 8) {
					int year = Integer.parseInt(strDate.substring(0, 4));
					int month = Integer.parseInt(strDate.substring(4, 6));
					int day = Integer.parseInt(strDate.substring(6, 8));
					System.out.println("date = " + strDate);
					String strWalk = strResultArray[3];
					String [] strWalkArray = strWalk.split(";");
					if (strWalkArray.length > 0) {
							for (int i=0; i<strWalkArray.length; i++) {
								String s = strWalkArray[i];
								String[] walkValue = s.split(",");
									// Records that do not split into exactly four comma values are
									// skipped without affecting the running total.
									if (walkValue.length == 4) {
										System.out.println("date0 = " + walkValue[0]);
										String begin = walkValue[0];
										// Only the first two characters of the first value are
										// read as the hour, so it must start with two digits or
										// parseInt throws.
										int beginHour = Integer
												.parseInt(begin.substring(0, 2));
										String datetime = "" + year + "-"
												+ Global.df_1.format(month) + "-"
												+ Global.df_1.format(day) + " "
												+ beginHour;
										System.out.println("datetimeaa = "
												+ datetime);
										// Values 3 and 2 are each made non-negative and then
										// added. For example, "08xx,?,10,-5" gives 10 + 5 = 15
										// steps for hour 8.
										int step2 = Integer
												.parseInt(walkValue[3]);
										int step3 = Integer
												.parseInt(walkValue[2]);
										if (step2 < 0)
											step2 = -step2;
										if (step3 < 0)
											step3 = -step3;
										int step = step2 + step3;
										if (step < 0) {
											step = -step;
										}
										System.out.println("step = " + step);
										// Steps within the same hour accumulate across records
										if (beginHour == beginHours) {
											ParserHelper.steps += step;
										} else {
											ParserHelper.steps = step;
											beginHours = beginHour;
										}
										Date date;
										try {
											System.out.println("steps = " + ParserHelper.steps);
											// A datetime string that Global.sdf_3 cannot parse
											// skips only this record, and the running total has
											// already been updated.
											date = Global.sdf_3.parse(datetime);
											Calendar cal = Calendar.getInstance();
											cal.setTime(date);
											HistoryHour history = new HistoryHour();
											history.setDate(cal);
											history.setStep(ParserHelper.steps);
											historyhourList.add(history);
											System.out.println("sssssss");
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							return historyhourList;
						}
				}
			} else if (strResultArray.length == 5) {
				String strDate = strResultArray[2];
				int length = strDate.length();
				System.out.println("length2 = " + length);
				if (length == 8) {
					int year = Integer.parseInt(strDate.substring(0, 4));
					int month = Integer.parseInt(strDate.substring(4, 6));
					int day = Integer.parseInt(strDate.substring(6, 8));
					System.out.println("date = " + strDate);
					String strWalk = strResultArray[3];
					String [] strWalkArray = strWalk.split(";");
					if (strWalkArray.length > 0) {
							for (int i=0; i<strWalkArray.length; i++) {
								String s = strWalkArray[i];
								String[] walkValue = s.split(",");
									if (walkValue.length == 4) {
										System.out.println("date0 = " + walkValue[0]);
										String begin = walkValue[0];
										int beginHour = Integer
												.parseInt(begin.substring(0, 2));
										String datetime = "" + year + "-"
												+ Global.df_1.format(month) + "-"
												+ Global.df_1.format(day) + " "
												+ beginHour;
										System.out.println("datetimeaa = "
												+ datetime);
										int step2 = Integer
												.parseInt(walkValue[3]);
										int step3 = Integer
												.parseInt(walkValue[2]);
										if (step2 < 0)
											step2 = -step2;
										if (step3 < 0)
											step3 = -step3;
										int step = step2 + step3;
										if (step < 0) {
											step = -step;
										}
										System.out.println("step = " + step);
										if (beginHour == beginHours) {
											ParserHelper.steps += step;
										} else {
											ParserHelper.steps = step;
											beginHours = beginHour;
										}
										System.out.println("steps = " + ParserHelper.steps);
										Date date;
										try {
											date = Global.sdf_3.parse(datetime);
											Calendar cal = Calendar.getInstance();
											cal.setTime(date);
											HistoryHour history = new HistoryHour();
											history.setDate(cal);
											history.setStep(ParserHelper.steps);
											historyhourList.add(history);

										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}

						}
				}
			}
		
		return historyhourList;
	}

	/**
	 * Requires at least five '@' fields: field 2 is a yyyyMMdd date, field 3 must split on '-'
	 * into exactly two parts, and field 4 holds ';'-separated records of three comma values. Field
	 * 1 and the two time parts are not used.
	 */
	public static List<HistoryHour> parseSleep(Context context, String value) {
		List<HistoryHour> historyhourList = new ArrayList<HistoryHour>();
		String[] resultArray = value.split("@");
			String strDate = resultArray[2];
			int length = strDate.length();
			System.out.println("length sleep = " + length);
			// A date that is not 8 characters, or a time field that does not split into two parts,
			// returns an empty list.
			if (length == 8) {
				int year = Integer.parseInt(strDate.substring(0, 4));
				int month = Integer.parseInt(strDate.substring(4, 6));
				int day = Integer.parseInt(strDate.substring(6, 8));
				String strTime = resultArray[3];
				String [] strTimeArray = strTime.split("-");
				if (strTimeArray.length == 2) {
					String strSleep = resultArray[4];
					String [] strSleepArray = strSleep.split(";");
					if (strSleepArray.length > 0) {
							for (int i=0; i<strSleepArray.length; i++) {
								String s = strSleepArray[i];
								String[] runValue = s.split(",");
									// Each three-value record yields one HistoryHour stamped with
									// its two-digit start hour and the score from value 2; value 1
									// is ignored, and no step total is kept here.
									if (runValue.length == 3) {
										String begin = runValue[0];
										int beginHour = Integer
												.parseInt(begin.substring(0, 2));
										String datetime = "" + year + "-"
												+ Global.df_1.format(month) + "-"
												+ Global.df_1.format(day) + " "
												+ beginHour;
										System.out.println("datetime = "
												+ datetime);
										int sleepScore = Integer.parseInt(runValue[2]);
										System.out.println("sleep score = " + sleepScore);
										Date date;
										try {
											date = Global.sdf_3.parse(datetime);
											Calendar cal = Calendar.getInstance();
											cal.setTime(date);
											HistoryHour history = new HistoryHour();
											history.setDate(cal);
											System.out.println("111");
											history.setSleepGrade(sleepScore);
											System.out.println("112");
											historyhourList.add(history);
											System.out.println("113");
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							return historyhourList;
						}
				}
			}
		
		return historyhourList;
	}

	/**
	 * Reads bytes 2 to 5 of a reply of at least 20 bytes and turns each into two uppercase hex
	 * digits, giving an 8-character id. For example, bytes 0x0A and -1 become "0A" and "FF".
	 */
	public static String parseDeviceId(byte[] value) {
		int[] dat = new int[20];
		for (int i = 0; i < 20; i++) {
			// Adding 256 to a negative Java byte recovers its unsigned value from 0 to 255; for
			// example, -1 becomes 255.
			if (value[i] >= 0) {
				dat[i] = value[i];
			} else {
				dat[i] = value[i] + 256;
			}
		}

		StringBuffer sb = new StringBuffer();
		String str;
		for (int i = 2; i < 6; i++) {
			str = Integer.toHexString(dat[i]);
			if (str.length() == 1) {
				str = "0" + str;
			}
			sb.append(str);
		}
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Returns null when the checksum does not match. Otherwise it returns a DataRead whose three
	 * days come from bytes 1 to 6 (steps), 10 to 12 (sleep hours), 13 to 15 (sleep quality) and
	 * byte 16 (battery).
	 */
	public static DataRead parse35mmValue(Context context, byte[] bytedat) {
		int sum, bytedat_sum, batteryLevel;
		int[] dat = new int[20];
		DataRead dataRead;
		System.out.println("Start data Process...");
		sum = 0;
		// Needs at least 20 bytes; shorter input makes the indexing throw.
		for (int i = 0; i < 20; i++) {
			if (bytedat[i] >= 0) {
				dat[i] = bytedat[i];
			} else {
				dat[i] = bytedat[i] + 256;
			}
			if (i < 19)
				sum += dat[i];
		}
		// Last byte is a checksum over the first 19 bytes
		bytedat_sum = sum % 256;
		if (bytedat_sum == dat[19]) {
			SharedPreferences mPrefs = context.getSharedPreferences(
					"KEY_WRISTBAND", Context.MODE_PRIVATE);
			String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
			Profile profile = DatabaseProvider.queryProfile(context, profile_name);
			double height = DEFAULT_HEIGHT, weight = DEFAULT_WEIGHT;
			int gender = DEFAULT_GENDER;
			// Gender is always taken from a found profile, but height and weight keep their
			// defaults when the stored value is 0.
			if (profile != null) {
				gender = profile.getGender();
				double heightTemp = profile.getHeight();
				double weightTemp = profile.getWeight();
				if (heightTemp != 0) height = heightTemp;
				if (weightTemp != 0) weight = weightTemp;
			}
			// Each day's step count is two bytes with the low byte first. For example, dat[1] = 16
			// and dat[2] = 2 give 16 + 2 * 256 = 528 steps.
			int firstDayStep = dat[1] + dat[2] * 256;
			int secondDayStep = dat[3] + dat[4] * 256;
			int thirdDayStep = dat[5] + dat[6] * 256;
			double firstDayCal = CalculateHelper.calculateBurn(gender, height,
					weight, firstDayStep);
			double secondDayCal = CalculateHelper.calculateBurn(gender, height,
					weight, secondDayStep);
			double thirdDayCal = CalculateHelper.calculateBurn(gender, height,
					weight, thirdDayStep);
			
			// The sleep byte is padded to 8 binary digits, and its high nibble becomes deep-sleep
			// hours and its low nibble light-sleep hours. For example, 0x53 gives "01010011",
			// which is 5 deep and 3 light hours, leaving 24 - 8 = 16 active hours.
			String firstDaySleepStr = byteToBinaryString(dat[10]);
			int firstDayDeepSleepHour = ParserHelper.intForHigh4Bit(firstDaySleepStr);
			int firstDayLightSleepHour = ParserHelper.intForLow4Bit(firstDaySleepStr);
			// Active hours are whatever remains of 24, and they go negative if the two nibbles add
			// up to more than 24.
			int firstDayActiveHour = 24 - firstDayDeepSleepHour - firstDayLightSleepHour;
			
			String secondDaySleepStr = byteToBinaryString(dat[11]);
			int secondDayDeepSleepHour = ParserHelper.intForHigh4Bit(secondDaySleepStr);
			int secondDayLightSleepHour = ParserHelper.intForLow4Bit(secondDaySleepStr);
			int secondDayActiveHour = 24 - secondDayDeepSleepHour - secondDayLightSleepHour;
			
			String thirdDaySleepStr = byteToBinaryString(dat[12]);
			int thirdDayDeepSleepHour = ParserHelper.intForHigh4Bit(thirdDaySleepStr);
			int thirdDayLightSleepHour = ParserHelper.intForLow4Bit(thirdDaySleepStr);
			int thirdDayActiveHour = 24 - thirdDayDeepSleepHour - thirdDayLightSleepHour;
			
			int firstDaySleepQuality = dat[13];
			int secondDaySleepQuality = dat[14];
			int thirdDaySleepQuality = dat[15];
			batteryLevel = dat[16];
			
			
			System.out.println("当天的步数：            " + firstDayStep);
			System.out.println("当天的卡路里消耗：" + firstDayCal);
			System.out.println("当天的睡眠质量：    " + firstDaySleepQuality);
			System.out.println("当天的深睡时间： " + firstDayDeepSleepHour);
			System.out.println("当天的浅睡时间： " + firstDayLightSleepHour);
			System.out.println("当天的运动时间： " + firstDayActiveHour);
			System.out.println("昨天的步数：            " + secondDayStep);
			System.out.println("昨天的卡路里消耗：" + secondDayCal);
			System.out.println("昨天的睡眠质量：    " + secondDaySleepQuality);
			System.out.println("昨天的深睡时间： " + secondDayDeepSleepHour);
			System.out.println("昨天的浅睡时间： " + secondDayLightSleepHour);
			System.out.println("昨天的运动时间： " + secondDayActiveHour);
			System.out.println("前天的步数：            " + thirdDayStep);
			System.out.println("前天的卡路里消耗：" + thirdDayCal);
			System.out.println("前天的睡眠质量：    " + thirdDaySleepQuality);
			System.out.println("前天的深睡时间： " + thirdDayDeepSleepHour);
			System.out.println("前天的浅睡时间： " + thirdDayLightSleepHour);
			System.out.println("前天的运动时间： " + thirdDayActiveHour);
			System.out.println("电池电量：                " + batteryLevel + "%");
			
			// Day 1 of the reply is stored as today, day 2 as yesterday and day 3 as the day
			// before yesterday, all derived from the same CalendarHelper.getToday value.
			Calendar today = CalendarHelper.getToday();
			HistoryDay todayHistory = new HistoryDay();
			todayHistory.setDate(today);
			todayHistory.setStep(firstDayStep);
			todayHistory.setSleepQuality(firstDaySleepQuality);
			todayHistory.setBurn(firstDayCal);
			todayHistory.setDeepSleepHour(firstDayDeepSleepHour);
			todayHistory.setLightSleepHour(firstDayLightSleepHour);
			todayHistory.setActiveHour(firstDayActiveHour);
			
			Calendar yesterday = CalendarHelper.getYesterday(today);
			HistoryDay yesterdayHistory = new HistoryDay();
			yesterdayHistory.setDate(yesterday);
			yesterdayHistory.setStep(secondDayStep);
			yesterdayHistory.setSleepQuality(secondDaySleepQuality);
			yesterdayHistory.setBurn(secondDayCal);
			yesterdayHistory.setDeepSleepHour(secondDayDeepSleepHour);
			yesterdayHistory.setLightSleepHour(secondDayLightSleepHour);
			yesterdayHistory.setActiveHour(secondDayActiveHour);
			
			Calendar beforeYesterday = CalendarHelper
					.getDateBeforeYesterday(today);
			HistoryDay beforeYesterdayHistory = new HistoryDay();
			beforeYesterdayHistory.setDate(beforeYesterday);
			beforeYesterdayHistory.setStep(thirdDayStep);
			beforeYesterdayHistory.setSleepQuality(thirdDaySleepQuality);
			beforeYesterdayHistory.setBurn(thirdDayCal);
			beforeYesterdayHistory.setDeepSleepHour(thirdDayDeepSleepHour);
			beforeYesterdayHistory.setLightSleepHour(thirdDayLightSleepHour);
			beforeYesterdayHistory.setActiveHour(thirdDayActiveHour);
			
			dataRead = new DataRead();
			dataRead.setTodayHistory(todayHistory);
			dataRead.setYesterdayHistory(yesterdayHistory);
			dataRead.setBeforeYesterdayHistory(beforeYesterdayHistory);
			dataRead.setBatteryLevel(batteryLevel);
		} else {
			Log.i("Parse 3.5mm", "检验和错误\n");
			dataRead = null;
		}
		return dataRead;
	}

	
	/**
	 * Builds the full settings command
	 * "[A0@now@date@alarm1;alarm2;alarm3@dayBegin-dayEnd@sleepBegin-sleepEnd@goal]". Here "now" is
	 * the current HH:mm and "date" is today as yyyyMMdd, both in the device's default locale.
	 */
	public static byte[] getSettingValue(Context context) {
		String daytime, alarm_time, alarm_time_1, alarm_time_2, alarm_time_3, day_time_begin, day_time_end, day_time_1_begin, day_time_1_end;
		String strOrder;
		byte[] value;
		int step_goal;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault());
		daytime = dateFormat.format(new Date());
		SimpleDateFormat dateFormat_1 = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		alarm_time = dateFormat_1.format(new Date());

		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, profile_name);
		int state = DEFAULT_ALARM_STATE;
		int state_1 = DEFAULT_ALARM_STATE;
		int state_2 = DEFAULT_ALARM_STATE;
		int hour = DEFAULT_ALARM_HOUR;
		int minute = DEFAULT_ALARM_MINUTE;
		int hour_1 = DEFAULT_ALARM_HOUR;
		int minute_1 = DEFAULT_ALARM_MINUTE;
		int hour_2 = DEFAULT_ALARM_HOUR;
		int minute_2 = DEFAULT_ALARM_MINUTE;

		// The alarm row is looked up by profile id, while the day window comes from the profile
		// found by the stored name; the two lookups are independent.
		int profileID = BluetoothActivity.initProfileID(context);
		Alarm alarm = DatabaseProvider.queryAlarm(context, profileID);
		if (alarm != null) {
			state = alarm.getState();
			hour = alarm.getHour();
			minute = alarm.getMinute();
			state_1 = alarm.getState_1();
			hour_1 = alarm.getHour_1();
			minute_1 = alarm.getMinute_1();
			state_2 = alarm.getState_2();
			hour_2 = alarm.getHour_2();
			minute_2 = alarm.getMinute_2();
			// State 1 disables the alarm; hour 99 tells the device there is none
			if (state == 1) {
				hour = DEFAULT_ALARM_HOUR;
				minute = DEFAULT_ALARM_MINUTE;
			}
			if (state_1 == 1) {
				hour_1 = DEFAULT_ALARM_HOUR;
				minute_1 = DEFAULT_ALARM_MINUTE;
			}
			if (state_2 == 1) {
				hour_2 = DEFAULT_ALARM_HOUR;
				minute_2 = DEFAULT_ALARM_MINUTE;
			}
		}

		alarm_time_1 = "" + Global.df_1.format(hour) + ":"
				+ Global.df_1.format(minute);
		alarm_time_2 = "" + Global.df_1.format(hour_1) + ":"
				+ Global.df_1.format(minute_1);
		alarm_time_3 = "" + Global.df_1.format(hour_2) + ":"
				+ Global.df_1.format(minute_2);
		// The second window is the day window reversed, from end back to begin. With the defaults
		// of 9 and 21, the day window runs from hour 9 to hour 21 and the second window from hour
		// 21 to hour 9.
		if (profile == null) {
			day_time_begin = intToString(DEFAULT_DAY_TIME_BEGIN);
			day_time_end = intToString(DEFAULT_DAY_TIME_END);
			
			day_time_1_begin = intToString(DEFAULT_DAY_TIME_END);
			day_time_1_end = intToString(DEFAULT_DAY_TIME_BEGIN);
		} else {
			int datetimeBegin = profile.getDatetimeBegin();
			int datetimeEnd = profile.getDatetimeEnd();
			day_time_begin = intToString(datetimeBegin);
			day_time_end = intToString(datetimeEnd);
			day_time_1_begin = intToString(datetimeEnd);
			day_time_1_end = intToString(datetimeBegin);
		}
		System.out.println("dayBegin = " + day_time_begin);
		System.out.println("dayEnd = " + day_time_end);
		System.out.println("sleepBegin = " + day_time_end);
		System.out.println("sleepEnd = " + day_time_end);
		// Falls back to DEFAULT_GOAL_STEP when no goal row exists for the profile.
		step_goal = getGoalValue(context);
		System.out.println("stepGoal = " + step_goal);

		strOrder = String.format(
				"[A0@%1$s@%2$s@%3$s;%4$s;%5$s@%6$s-%7$s@%8$s-%9$s@%10$s]",
				alarm_time, daytime, alarm_time_1, alarm_time_2, alarm_time_3,
				day_time_begin, day_time_end, day_time_1_begin, day_time_1_end,
				step_goal);
		value = strOrder.getBytes();
		System.out.println("*****************");
		System.out.println("A = " + strOrder);
		System.out.println("*****************");
		return value;
	}

	/**
	 * Whole hour with ":00" appended; the hour is formatted by Global.df_1.
	 */
	public static String intToString(int value) {
		return "" + Global.df_1.format(value) + ":00";
	}

	public static String intToString(int hour, int minute) {
		return "" + Global.df_1.format(hour) + ":" + Global.df_1.format(minute);
	}

	/**
	 * Text request naming a serial number in decimal. For example, currentSn 3 gives "[B0@3]".
	 */
	public static byte[] getActivityRequestValue(int currentSn) {
		String str;
		byte[] value;
		str = "[B0@" + Integer.toString(currentSn) + "]";
		System.out.println("str = " + str);
		value = str.getBytes();
		return value;
	}

	/**
	 * Same shape as the activity request but with the C0 tag. For example, currentSn 3 gives
	 * "[C0@3]".
	 */
	public static byte[] getSleepRequestValue(int currentSn) {
		String str;
		byte[] value;
		str = "[C0@" + Integer.toString(currentSn) + "]";
		System.out.println("str = " + str);
		value = str.getBytes();
		return value;
	}

	/**
	 * Sends 1 only when a profile exists and its language matches Global.ARRAY_LANGUAGE[0]
	 * ignoring case; a missing profile or any other language sends 0.
	 */
	public static byte[] getLanguageRequestValue(Context context) {
		String language;
		byte[] value;
		language = "[D0@0]";
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, profile_name);
		if (profile != null) {
			String languageTemp = profile.getLanguage();
			if (languageTemp.equalsIgnoreCase(Global.ARRAY_LANGUAGE[0])) {
				language = "[D0@1]";
			} else {
				language = "[D0@0]";
			}
		}

		System.out.println("language = " + language);
		value = language.getBytes();
		return value;
	}

	/**
	 * A 20-byte frame with code 1, followed by the year split into year / 100 and year % 100, then
	 * month, day, hour, minute and second; bytes 8 to 19 stay zero.
	 */
	public static byte[] getDateTimeValue() {
		byte[] value = new byte[20];
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to send months 1 to 12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		value[0] = 1;
		value[1] = (byte) (year / 100);
		value[2] = (byte) (year % 100);
		value[3] = (byte) month;
		value[4] = (byte) day;
		value[5] = (byte) hour;
		value[6] = (byte) minute;
		value[7] = (byte) second;
		return value;
	}
	
	/**
	 * Returns the stored step goal for the current profile, or DEFAULT_GOAL_STEP when there is no
	 * goal row.
	 */
	public static int getGoalValue(Context context) {
		int stepGoal = DEFAULT_GOAL_STEP;
		int profileID = BluetoothActivity.initProfileID(context);
		Goal goal = DatabaseProvider.queryGoal(context, profileID);
		if (goal != null) {
			stepGoal = goal.getStep();
		} 
		return stepGoal;
	}

	public static byte[] getActivityCountValue() {
		byte[] value = new byte[20];
		value[0] = 16;
		return value;
	}

	/**
	 * The cast keeps only the low 8 bits, so an sn above 127 is stored as a negative byte with the
	 * same bits.
	 */
	public static byte[] getActivityValue(int sn, int hour) {
		byte[] value = new byte[20];
		value[0] = 19;
		value[1] = (byte) sn;
		value[2] = (byte) hour;
		return value;
	}

	/**
	 * Sends the profile's day begin and end hours as bytes 1 and 2 of a frame with code 2; the
	 * defaults apply when no profile is found.
	 */
	public static byte[] getDayModeValue(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, profile_name);
		int day_time_begin = DEFAULT_DAY_TIME_BEGIN;
		int day_time_end = DEFAULT_DAY_TIME_END;
		if (profile == null) {
			day_time_begin = DEFAULT_DAY_TIME_BEGIN;
			day_time_end = DEFAULT_DAY_TIME_END;
		} else {
			day_time_begin = profile.getDatetimeBegin();
			day_time_end = profile.getDatetimeEnd();
		}
		
		byte[] value = new byte[20];
		value[0] = 2;
		value[1] = (byte) day_time_begin;
		value[2] = (byte) day_time_end;
		return value;
	}

	/**
	 * Only type 0 and type 1 set byte 2; any other type leaves it zero.
	 */
	public static byte[] getCameraValue(int type) {
		byte[] value = new byte[20];
		value[0] = 80;
		value[1] = 1;
		if (type == 0) {
			value[2] = 0x51;
		} else if (type == 1) {
			value[2] = 0x50;
		}
		return value;
	}

	/**
	 * Sends the call type, the digit count and the filtered number. For example, "+86 138-0000"
	 * filters to "1380000" and gives "[E0@type@7@1380000]".
	 */
	public static byte[] getCallValue(String number, int callType) {
		String strOrder;
		byte[] value;
		String numberTemp = phoneNumberFilter(number);
		if (numberTemp != null) {
			String callTypestr = Integer.toString(callType);
			int numberLengthTemp = numberTemp.length();
			String numberLength = Integer.toString(numberLengthTemp);
			strOrder = String.format("[E0@%1$s@%2$s@%3$s]", callTypestr,
					numberLength, numberTemp);
			value = strOrder.getBytes();
			System.out.println("*****************");
			System.out.println("E = " + strOrder);
			System.out.println("*****************");
		} else {
			String callTypestr = Integer.toString(callType);
			strOrder = String.format("[E0@%1$s@%2$s@%3$s]", callTypestr, "0",
					"");
			value = strOrder.getBytes();
		}
		return value;
	}

	/**
	 * Same layout as getCallValue without the type field. For example, "138-0000" gives
	 * "[F0@7@1380000]".
	 */
	public static byte[] getSMSValue(String number) {
		String strOrder;
		byte[] value;
		String numberTemp = phoneNumberFilter(number);
		if (numberTemp != null) {
			int numberLengthTemp = numberTemp.length();
			String numberLength = Integer.toString(numberLengthTemp);
			strOrder = String.format("[F0@%1$s@%2$s]", numberLength, numberTemp);
			value = strOrder.getBytes();
			System.out.println("*****************");
			System.out.println("F = " + strOrder);
			System.out.println("*****************");
		} else {
			strOrder = String.format("[F0@%1$s@%2$s]", "0", "");
			value = strOrder.getBytes();
		}

		return value;
	}

	public static byte[] getDeviceIdValue() {
		byte[] value = new byte[20];
		value[0] = 65;
		value[1] = 0;
		return value;
	}

	/**
	 * Type 0 sets byte 1 to 1; type 1, or any other type, leaves it 0.
	 */
	public static byte[] getLostModeValue(int type) {
		byte[] value = new byte[20];
		value[0] = 67;
		if (type == 0) {
			value[1] = 1;
		} else if (type == 1) {
			value[1] = 0;
		}
		return value;
	}
	
	/**
	 * Left-pads with zeros to 8 binary digits so that the nibble helpers accept the result. Input
	 * from 0 to 255 always yields exactly 8 digits, while larger values yield longer strings that
	 * those helpers turn into 0.
	 */
	private static String byteToBinaryString(int b) {
		String binaryStr = Integer.toBinaryString(b);
		if (binaryStr != null) {
			int size = binaryStr.length();
			if (size < 8) {
				for (int i=0; i<8-size; i++) {
					binaryStr = "0" + binaryStr;
				}
				return binaryStr;
			}
		}
		return binaryStr;
	}
	
	/**
	 * Bit string of a leading 0 followed by Sunday through Monday, where a day value of 0 becomes
	 * bit 1. Monday is therefore the lowest bit: Monday alone at 0 gives "00000001", and all days
	 * at 0 give "01111111".
	 */
	public static String getRepeatDateBinary(int mon, int tue, int wed, int thu, int fri, int sat, int sun) {
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		if (sun == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		if (sat == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		if (fri == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		if (thu == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		if (wed == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		
		if (tue == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		
		if (mon == 0) {
			sb.append(1);
		} else {
			sb.append(0);
		}
		
		return sb.toString();
	}
	
	public static int getRepeatDate(Reminder reminder) {
		int result = 0;
		String date = null;
		if (reminder != null) {
			date = ParserHelper.getRepeatDateBinary(
					reminder.getMonday(),
					reminder.getTuesday(), 
					reminder.getWednesday(),
					reminder.getThursday(), 
					reminder.getFriday(),
					reminder.getSaturday(),
					reminder.getSunday());
			// Reads the 8-character string as base 2, so the result ranges from 0 to 127. For
			// example, "01111111" becomes 127, and a null reminder returns 0.
			result = Integer.parseInt(date, 2);
		}
		
		return result;
	}
	
	/**
	 * Returns null for null or empty input and otherwise keeps only the characters
	 * Character.isDigit accepts. Input with no digits gives "" rather than null.
	 */
	public static String phoneNumberFilter(String number) {
		StringBuffer sb ;
		if (number == null || number.equals("")) {
			return null;
		} else {
			sb = new StringBuffer();

			for (char c : number.toCharArray()) {
				if (Character.isDigit(c)) {
					sb.append(c);
				}
			}
			// Drop the leading "86" country code
			if (sb.toString().startsWith("86")) {
				// Only a leading "86" is removed; the same pair later in the number is kept. For
				// example, "8613800" becomes "13800".
				return sb.toString().substring(2);
			} else {
				return sb.toString();
			}
		}
	}
	
	/**
	 * Maps 1 to 9 to the ASCII codes for the characters '1' to '9'. 0 and any other value return
	 * the byte 0, not the character '0'.
	 */
	public static byte getASCIIValue(int number) {
		byte returnValue = 0;
		switch (number) {
			case 1: 
				returnValue = 0x31;
				break;
			case 2: 
				returnValue = 0x32;
				break;
			case 3: 
				returnValue = 0x33;
				break;
			case 4: 
				returnValue = 0x34;
				break;
			case 5: 
				returnValue = 0x35;
				break;
			case 6: 
				returnValue = 0x36;
				break;
			case 7: 
				returnValue = 0x37;
				break;
			case 8: 
				returnValue = 0x38;
				break;
			case 9: 
				returnValue = 0x39;
				break;
			default:
				break;
		}
		return returnValue;
	}
	
	/**
	 * 截取二进制字符串高4位，转换成int型返回
	 * @param binaryStr 字符串长度必须为8位，否则返回0
	 * @return int
	 */
	private static int intForHigh4Bit(String binaryStr) {
		int value = 0;
		if (binaryStr == null || binaryStr.length() != 8) {
			return value;
		} else {
			// The first four characters are the high nibble. For example, "01010011" gives "0101",
			// which is 5.
			String str = binaryStr.substring(0, 4);
			if (str != null) {
				value = Integer.parseInt(str, 2);
			}
		}
		return value;
	}
	
	/**
	 * 截取二进制字符串低4位，转换成int型返回
	 * @param binaryStr 字符串长度必须为8位，否则返回0
	 * @return int
	 */
	private static int intForLow4Bit(String binaryStr) {
		if (binaryStr == null || binaryStr.length() != 8) {
			return 0;
		} else {
			// The last four characters are the low nibble. For example, "01010011" gives "0011",
			// which is 3.
			String str = binaryStr.substring(4, 8);
			if (str != null) {
				return Integer.parseInt(str, 2);
			}
		}
		return 0;
	}
	
}
