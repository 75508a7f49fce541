/*
 * Robolectric tests for ParserHelper's command builders and frame parser, for the static history
 * saving and deleting in BluetoothActivity, and for SettingsFragment's device-binding helpers.
 * Every check runs against the RuntimeEnvironment application, so the database and the
 * "KEY_WRISTBAND" preferences it touches are the same ones the screens and the service use.
 */
package com.selmemex.max.helper;

import android.app.Application;

import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The public helpers and the data the sync rests on: frames, the settings command, the stored days. */
@RunWith(RobolectricTestRunner.class)
public class ParserHelperTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** A 20-byte frame: steps 10000, 1000, 100; sleep nibbles 0x35, 0x12, 0x00; quality 80, 70, 60. */
	private static byte[] frame() {
		// The last slot starts at 0 and is overwritten by the checksum computed below.
		int[] dat = {0xAA, 0x10, 0x27, 0xE8, 0x03, 0x64, 0x00, 0, 0, 0, 0x35, 0x12, 0x00, 80, 70, 60, 90, 0, 0, 0};
		// The checksum is the sum of the first 19 bytes mod 256. parse35mmValue rejects a frame
		// whose last byte does not match it.
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += dat[i];
		}
		dat[19] = sum % 256;
		byte[] bytes = new byte[20];
		for (int i = 0; i < 20; i++) {
			bytes[i] = (byte) dat[i];
		}
		return bytes;
	}

	/**
	 * Active hours are expected to be whatever remains of 24 after deep and light sleep. The burn
	 * is expected as calculateBurn with gender 1, height 175 and weight 60, which are the figures
	 * the code uses when no profile has been saved.
	 */
	private static void assertDay(HistoryDay day, int step, int deep, int light, int quality) {
		assertEquals(step, day.getStep());
		assertEquals(deep, day.getDeepSleepHour());
		assertEquals(light, day.getLightSleepHour());
		assertEquals(24 - deep - light, day.getActiveHour());
		assertEquals(quality, day.getSleepQuality());
		assertEquals(CalculateHelper.calculateBurn(1, 175, 60, step), day.getBurn(), 1e-9);
	}

	@Test
	public void frameIsSavedAsThreeDaysAndTodayCanBeDeleted() throws Exception {
		byte[] bad = frame();
		// Raising the checksum byte by one breaks the frame, so parse returns null. Saving that
		// null for profile 1 must then store nothing for today.
		bad[19]++;
		assertNull(ParserHelper.parse35mmValue(app, bad));
		BluetoothActivity.saveHistoryDate(app, null, 1);
		Calendar today = CalendarHelper.getToday();
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, today));

		DataRead dataRead = ParserHelper.parse35mmValue(app, frame());
		assertEquals(90, dataRead.getBatteryLevel());
		BluetoothActivity.saveHistoryDate(app, dataRead, 1);
		// Today's row takes the first step count and the first sleep byte: 0x35 gives deep 3 and
		// light 5, so the active hours come to 24 - 3 - 5 = 16.
		assertDay(DatabaseProvider.queryHistoryDate(app, 1, today), 10000, 3, 5, 80);
		Calendar yesterday = CalendarHelper.getYesterday(today);
		assertDay(DatabaseProvider.queryHistoryDate(app, 1, yesterday), 1000, 1, 2, 70);
		assertDay(DatabaseProvider.queryHistoryDate(app, 1, CalendarHelper.getDateBeforeYesterday(today)), 100, 0, 0, 60);
		// getYesterday and getDateBeforeYesterday must not move their argument, or the later
		// queries against today would hit the wrong day.
		assertEquals("the helpers leave their argument alone", CalendarHelper.getToday(), today);

		HistoryHour hour = new HistoryHour();
		hour.setDate(today);
		hour.setStep(5);
		DatabaseProvider.insertHistoryHour(app, 1, hour);
		// Deleting today removes both today's day row and its hour rows, while yesterday's row
		// stays in place.
		BluetoothActivity.deleteAllHistoryToday(app, 1, Calendar.getInstance());
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, today));
		assertNull(DatabaseProvider.queryHistoryHour(app, 1, today));
		assertNotNull(DatabaseProvider.queryHistoryDate(app, 1, yesterday));
	}

	@Test
	public void settingAndLanguageCommandsFallBackToTheDefaults() {
		// With no profile, goal or alarm stored, the command carries the current time, an 8-digit
		// date, three alarms at 99:00, day 09:00-21:00 with night as its reverse, and goal 2000.
		// Time and date vary, so they are matched by pattern.
		assertTrue(new String(ParserHelper.getSettingValue(app)).matches(
				"\\[A0@\\d\\d:\\d\\d@\\d{8}@99:00;99:00;99:00@09:00-21:00@21:00-09:00@2000\\]"));
		// The language request defaults to 0. Only ARRAY_LANGUAGE[0] switches it to 1, and index 1
		// gives the same 0 as having no profile.
		assertEquals("[D0@0]", new String(ParserHelper.getLanguageRequestValue(app)));
		Profile profile = new Profile();
		profile.setName("NAME");
		profile.setLanguage(Global.ARRAY_LANGUAGE[1]);
		DatabaseProvider.saveProfile(app, profile);
		assertEquals("[D0@0]", new String(ParserHelper.getLanguageRequestValue(app)));
		profile.setLanguage(Global.ARRAY_LANGUAGE[0]);
		DatabaseProvider.saveProfile(app, profile);
		assertEquals("[D0@1]", new String(ParserHelper.getLanguageRequestValue(app)));
	}

	@Test
	public void publicHelpers() {
		byte[] dateTime = ParserHelper.getDateTimeValue();
		Calendar now = Calendar.getInstance();
		// The year is split over two bytes so that first × 100 + second rebuilds it, and the month
		// is sent 1-based.
		assertEquals(1, dateTime[0]);
		assertEquals(now.get(Calendar.YEAR), dateTime[1] * 100 + dateTime[2]);
		assertEquals(now.get(Calendar.MONTH) + 1, dateTime[3]);
		// The first three bytes reflect the default day range, which begins at 9 and ends at 21.
		assertArrayEquals(new byte[] {2, 9, 21}, Arrays.copyOf(ParserHelper.getDayModeValue(app), 3));
		// The count 300 exceeds one byte, and 300 mod 256 = 44 is the byte that follows the 3.
		assertArrayEquals(new byte[] {19, 3, 44}, Arrays.copyOf(ParserHelper.getActivityValue(3, 300), 3));
		// Camera value 0 maps to 0x51 and 1 to 0x50; any other value leaves that byte 0.
		assertEquals(0x51, ParserHelper.getCameraValue(0)[2]);
		assertEquals(0x50, ParserHelper.getCameraValue(1)[2]);
		assertEquals(0, ParserHelper.getCameraValue(2)[2]);
		// Lost mode is inverted: 0 sends 1 and 1 sends 0.
		assertEquals(1, ParserHelper.getLostModeValue(0)[1]);
		assertEquals(0, ParserHelper.getLostModeValue(1)[1]);
		assertEquals(65, ParserHelper.getDeviceIdValue()[0]);
		byte[] deviceId = new byte[20];
		deviceId[2] = 0x0A;
		deviceId[3] = (byte) 0xFF;
		deviceId[4] = 0x01;
		deviceId[5] = 0x20;
		// Bytes 2 through 5 are written as two uppercase hex digits each, so 0x0A becomes "0A" and
		// 0xFF becomes "FF".
		assertEquals("0AFF0120", ParserHelper.parseDeviceId(deviceId));

		Reminder reminder = new Reminder();
		reminder.setTuesday(1);
		reminder.setWednesday(1);
		reminder.setThursday(1);
		reminder.setFriday(1);
		reminder.setSaturday(1);
		reminder.setSunday(1);
		// Tuesday through Sunday must encode as 1 and Monday through Saturday as 64. A null
		// reminder must give 0 rather than throw.
		assertEquals(1, ParserHelper.getRepeatDate(reminder));
		reminder.setMonday(1);
		reminder.setSunday(0);
		assertEquals(64, ParserHelper.getRepeatDate(reminder));
		assertEquals(0, ParserHelper.getRepeatDate(null));

		// Empty input gives null, and a bare "86" gives an empty string. Other non-digits are
		// dropped but a leading 49 is kept, so only 86 is stripped as a prefix.
		assertNull(ParserHelper.phoneNumberFilter(""));
		assertEquals("", ParserHelper.phoneNumberFilter("86"));
		assertEquals("49301234", ParserHelper.phoneNumberFilter("+49 (30) 1234"));
		// A null number is sent with length 0 and an empty number field. The SMS number keeps only
		// its 4 digits, and that count is what goes in front of them.
		assertEquals("[E0@1@0@]", new String(ParserHelper.getCallValue(null, 1)));
		assertEquals("[F0@4@1234]", new String(ParserHelper.getSMSValue("12-34")));
		// A digit maps to its ASCII character, so 5 gives 0x35, while 0 gives 0 rather than 0x30.
		assertEquals(0x35, ParserHelper.getASCIIValue(5));
		assertEquals(0, ParserHelper.getASCIIValue(0));

		Map<String, Integer> devices = new HashMap<String, Integer>();
		// A null map gives null. Otherwise the strongest signal wins, so -40 beats -80 and "B" is
		// picked.
		assertNull(SettingsFragment.getNearestDeviceAddress(null));
		devices.put("A", -80);
		devices.put("B", -40);
		assertEquals("B", SettingsFragment.getNearestDeviceAddress(devices));
		// A null device must leave the map untouched at two entries.
		SettingsFragment.findADevice(devices, null, -50);
		assertEquals(2, devices.size());
		// The bound address persists until unBoundDevice clears it. The device id is stored and
		// read on its own, apart from the address.
		SettingsFragment.boundDevice(app, "B");
		assertEquals("B", SettingsFragment.getBoundDeviceAddress(app));
		SettingsFragment.unBoundDevice(app);
		assertNull(SettingsFragment.getBoundDeviceAddress(app));
		SettingsFragment.saveBoundDeviceId(app, "0AFF0120");
		assertEquals("0AFF0120", SettingsFragment.getDeviceId(app));
	}
}
