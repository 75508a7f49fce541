/*
 * Does day arithmetic with Calendar. getToday works in the device's default time zone. The other
 * methods clone their input and keep its zone, so the caller's calendar is never moved.
 */
package com.selmemex.max.helper;

import java.util.Calendar;

public class CalendarHelper {

	/** Today at 00:00. */
	public static Calendar getToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	public static Calendar getYesterday(Calendar day) {
		return daysBefore(day, 1);
	}

	public static Calendar getDateBeforeYesterday(Calendar day) {
		return daysBefore(day, 2);
	}

	private static Calendar daysBefore(Calendar day, int days) {
		Calendar result = (Calendar) day.clone();
		// Calendar.DATE steps whole calendar days and keeps the time of day across month ends: two
		// days before 1 March is 27 February, or 28 February in a leap year.
		result.add(Calendar.DATE, -days);
		return result;
	}
}
