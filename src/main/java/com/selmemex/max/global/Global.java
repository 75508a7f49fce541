/*
 * Holds formats and constants shared across the app as static final fields. Each format is a
 * single shared instance, so every caller gets the same pattern. sdf_3 is pinned to an English
 * locale, so its output does not change with the device language.
 */
package com.selmemex.max.global;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Global {
	/** Two digits, as the band's times and the hour keys are written. */
	public static final DecimalFormat df_1 = new DecimalFormat("00");
	/** The hour form that ParserHelper builds from a record: "yyyy-MM-dd HH". */
	public static final SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd HH", Locale.ENGLISH);
	/** The band speaks these languages; the first one is sent as [D0@1]. */
	public static final String[] ARRAY_LANGUAGE = {"English", "Deutsch"};
	/** The band's Bluetooth name, which the scan looks for. */
	public static final String DEVICE_NAME = "MAX";
}
