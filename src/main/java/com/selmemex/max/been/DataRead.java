/*
 * Bundles the day summaries for today, yesterday and the day before with a battery level in one
 * object. Each HistoryDay stays null until it is set. Nothing here ties the three dates to one
 * another or to CalendarHelper's day arithmetic.
 */
package com.selmemex.max.been;

public class DataRead {

	private HistoryDay todayHistory;
	private HistoryDay yesterdayHistory;
	private HistoryDay beforeYesterdayHistory;
	private int batteryLevel;

	public HistoryDay getTodayHistory() {
		return todayHistory;
	}

	public void setTodayHistory(HistoryDay todayHistory) {
		this.todayHistory = todayHistory;
	}

	public HistoryDay getYesterdayHistory() {
		return yesterdayHistory;
	}

	public void setYesterdayHistory(HistoryDay yesterdayHistory) {
		this.yesterdayHistory = yesterdayHistory;
	}

	public HistoryDay getBeforeYesterdayHistory() {
		return beforeYesterdayHistory;
	}

	public void setBeforeYesterdayHistory(HistoryDay beforeYesterdayHistory) {
		this.beforeYesterdayHistory = beforeYesterdayHistory;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
}
