/*
 * Holds one hour of a profile's band history: steps, a sleep grade and a burn in kcal, which
 * CalculateHelper.calculateAllBurn overwrites from the steps. DatabaseProvider matches these rows
 * by the exact millisecond of date.
 */
package com.selmemex.max.been;

import java.util.Calendar;

public class HistoryHour {

	private Calendar date;
	private int step;
	private int sleepGrade;
	private double burn;

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getSleepGrade() {
		return sleepGrade;
	}

	public void setSleepGrade(int sleepGrade) {
		this.sleepGrade = sleepGrade;
	}

	public double getBurn() {
		return burn;
	}

	public void setBurn(double burn) {
		this.burn = burn;
	}
}
