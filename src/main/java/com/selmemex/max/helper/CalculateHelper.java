/*
 * Turns step counts into kcal burnt, using the current profile's height and weight or
 * ParserHelper's defaults. calculateAllBurn looks up the profile named in shared preferences once
 * and then rewrites the burn of every hour in the list in place.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;

import java.util.List;

public class CalculateHelper {

	/** A step is this share of the body height (175 cm gives DEFAULT_STEP_DISTANCE, 78.75 cm). */
	private static final double STEP_SHARE_OF_HEIGHT = 0.45;
	/** kcal burnt for each kg of body weight and each km walked. */
	private static final double KCAL_PER_KG_KM = 1.036;

	/**
	 * kcal burnt by walking the steps: weight (kg) x distance (km) x 1.036, the distance being
	 * steps x height (cm) x 0.45.
	 */
	public static double calculateBurn(int gender, double height, double weight, int steps) {
		// For example, 10000 steps at 175 cm give 10000 × 175 × 0.45 / 100000 = 7.875 km, and at
		// 70 kg that is 70 × 7.875 × 1.036 = 571.095 kcal. Zero steps give 0.
		double distanceKm = steps * height * STEP_SHARE_OF_HEIGHT / 100000;
		return weight * distanceKm * KCAL_PER_KG_KM;
	}

	/** Sets each hour's burn from its steps with the current profile; returns the same list. */
	public static List<HistoryHour> calculateAllBurn(Context context, List<HistoryHour> historyHourList) {
		// These are the same preference file and key that SettingsProfileFragment writes on save;
		// "NAME" is the fallback when no name has been saved.
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, profile_name);
		double height = ParserHelper.DEFAULT_HEIGHT, weight = ParserHelper.DEFAULT_WEIGHT;
		int gender = ParserHelper.DEFAULT_GENDER;
		if (profile != null) {
			gender = profile.getGender();
			// A stored 0 counts as unset, so the default stays and the burn never collapses to 0
			// because of a blank body value.
			if (profile.getHeight() != 0) height = profile.getHeight();
			if (profile.getWeight() != 0) weight = profile.getWeight();
		}
		// An empty list is returned unchanged, and the caller's objects are modified rather than
		// copied.
		for (HistoryHour historyHour : historyHourList) {
			historyHour.setBurn(calculateBurn(gender, height, weight, historyHour.getStep()));
		}
		return historyHourList;
	}
}
