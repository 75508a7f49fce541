/*
 * Holds a user's body data and settings as one row of the profile table. ID comes from the _id
 * column on query, and saveProfile never writes it. Rows are found and saved by name, which is
 * unique in the table.
 */
package com.selmemex.max.been;

public class Profile {

	private int ID;
	private String name;
	/**
	 * SettingsProfileFragment shows and saves 0 as female and any other value as male.
	 */
	private int gender;
	/**
	 * Height is in centimetres, since CalculateHelper divides by 100000 to get km; a value of 0
	 * makes it use the default.
	 */
	private double height;
	private double weight;
	private String language;
	private int datetimeBegin;
	private int datetimeEnd;

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getDatetimeBegin() {
		return datetimeBegin;
	}

	public void setDatetimeBegin(int datetimeBegin) {
		this.datetimeBegin = datetimeBegin;
	}

	public int getDatetimeEnd() {
		return datetimeEnd;
	}

	public void setDatetimeEnd(int datetimeEnd) {
		this.datetimeEnd = datetimeEnd;
	}
}
