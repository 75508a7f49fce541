/*
 * Tests the start screen's sync path against a BandStandIn. A tap on the circle turns Bluetooth
 * on, scans, connects and sends the setting command, then requests activity records 0–6, sleep
 * records 0–6 and the language, saves everything and shows one completion toast. The error paths
 * covered are answers split into pieces, a missing record, silence, a refused link, Bluetooth off
 * and no band in range. Its public static fixtures are reused by the settings and reminder tests,
 * so every sync entry point is checked against the same commands and stored hours.
 */
package com.selmemex.max.splash;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.stubs.BandStandIn;
import com.selmemex.max.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.pearl.PX3763.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tap the circle on the start screen, connect to the band and sync, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivitySyncTest {

	public static final String ADDRESS = "00:11:22:33:44:55";

	private Application app;
	private BandStandIn band;

	/** A band holding activity and sleep records 0..6, record n being of 2026-12-(n+1). */
	public static BandStandIn bandWithRecords(String address) {
		BandStandIn band = new BandStandIn(address);
		for (int n = 0; n <= 6; n++) {
			// The concatenation only yields a valid day while n + 1 is a single digit, which the
			// bound of 6 ensures.
			String day = "2026120" + (n + 1);
			band.putActivityRecord(n, day + "@0800,1,100,20;0830,1,50,-30;0900,1,200,0");
			band.putSleepRecord(n, day + "@23:00-07:00@2300,1,2;0100,1,3");
		}
		band.comeInRange();
		return band;
	}

	public static Calendar hour(String dayAndHour) throws Exception {
		Calendar cal = Calendar.getInstance();
		// Parses "day hour" strings with Global.sdf_3; a parse failure propagates as an exception.
		cal.setTime(Global.sdf_3.parse(dayAndHour));
		return cal;
	}

	/** Asserts the saved hours of record n: steps of the same hour added up, sleep grades, burn. */
	public static void assertRecordSaved(Context context, int profileID, int n, double burnPerStep) throws Exception {
		// Builds the day with the same single-digit rule as bandWithRecords, so n must stay at 8
		// or below.
		String day = "2026-12-0" + (n + 1) + " ";
		HistoryHour eight = DatabaseProvider.queryHistoryHour(context, profileID, hour(day + "08"));
		assertEquals(200, eight.getStep());
		// The hour's burn is its step count times the per-step burn, i.e. 200 × burnPerStep.
		assertEquals(200 * burnPerStep, eight.getBurn(), 1e-9);
		assertEquals(200, DatabaseProvider.queryHistoryHour(context, profileID, hour(day + "09")).getStep());
		// The sleep segments starting at 2300 and 0100 set grades 2 and 3 on those hours.
		assertEquals(2, DatabaseProvider.queryHistoryHour(context, profileID, hour(day + "23")).getSleepGrade());
		assertEquals(3, DatabaseProvider.queryHistoryHour(context, profileID, hour(day + "01")).getSleepGrade());
	}

	/**
	 * All seven activity requests come before any sleep request. Callers add the setting command
	 * at the front and the language request at the end.
	 */
	public static List<String> expectedRequests() {
		List<String> requests = new ArrayList<String>();
		for (int n = 0; n <= 6; n++) {
			requests.add("[B0@" + n + "]");
		}
		for (int n = 0; n <= 6; n++) {
			requests.add("[C0@" + n + "]");
		}
		return requests;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneHost.install(app);
		// The step count is static in ParserHelper, so it is reset so that no earlier test's value
		// leaks into this one.
		ParserHelper.setSteps(0);
	}

	@After
	public void tearDown() {
		PhoneHost.shutDown();
	}

	private BluetoothActivity tapCircle() {
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		// Lets the work posted from onCreate run before the circle is tapped.
		PhoneHost.runFor(50);
		activity.findViewById(R.id.image_circle).performClick();
		return activity;
	}

	private boolean toastShows(int text, long timeoutMillis) {
		final String expected = app.getString(text);
		// Only the latest toast is compared, so the wait ends as soon as the expected text is the
		// most recent toast.
		return PhoneHost.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), timeoutMillis);
	}

	@Test
	public void tapCircleTurnsBluetoothOnConnectsAndSavesEveryRecord() throws Exception {
		Profile profile = new Profile();
		profile.setName("Anna");
		profile.setGender(0);
		profile.setHeight(160);
		profile.setWeight(50);
		profile.setLanguage(Global.ARRAY_LANGUAGE[1]);
		profile.setDatetimeBegin(8);
		profile.setDatetimeEnd(22);
		DatabaseProvider.saveProfile(app, profile);
		app.getSharedPreferences("KEY_WRISTBAND", 0).edit().putString("KEY_PROFILE_NAME", "Anna").commit();
		Goal goal = new Goal();
		goal.setStep(8000);
		DatabaseProvider.saveGoal(app, 1, goal);
		Alarm alarm = new Alarm();
		alarm.setHour(7);
		alarm.setMinute(30);
		alarm.setState_1(1);
		alarm.setHour_1(6);
		alarm.setHour_2(12);
		alarm.setMinute_2(15);
		DatabaseProvider.saveAlarm(app, 1, alarm);
		band = bandWithRecords(ADDRESS);
		// Bluetooth starts off, so the test also proves that the tap enables it.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		tapCircle();

		assertTrue(toastShows(R.string.sync_finished, 10000));
		PhoneHost.runFor(300);
		assertEquals("one sync, saved once", 1, ShadowToast.shownToastCount());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		List<String> commands = band.getCommands();
		// The setting command carries the saved alarms, the profile's day range and the goal. Time
		// and date vary, so they are matched by pattern.
		assertTrue(commands.get(0), commands.get(0).matches(
				"\\[A0@\\d\\d:\\d\\d@\\d{8}@07:30;99:00;12:15@08:00-22:00@22:00-08:00@8000\\]"));
		List<String> expected = expectedRequests();
		expected.add("[D0@0]");
		assertEquals(expected, commands.subList(1, commands.size()));
		// The per-step burn comes from the saved profile: gender 0, height 160, weight 50.
		double burnPerStep = CalculateHelper.calculateBurn(0, 160, 50, 1);
		for (int n = 0; n <= 6; n++) {
			assertRecordSaved(app, 1, n, burnPerStep);
		}
	}

	@Test
	public void readThreadJoinsAnswersThatComeInPieces() throws Exception {
		band = bandWithRecords(ADDRESS);
		// Each answer arrives in three pieces, so the read thread must join them before parsing or
		// the records would not be saved.
		band.setAnswerPieces(3);
		tapCircle();
		assertTrue(toastShows(R.string.sync_finished, 10000));
		for (int n = 0; n <= 6; n++) {
			assertRecordSaved(app, 1, n, CalculateHelper.calculateBurn(1, 175, 60, 1));
		}
	}

	@Test
	public void errorFiveSkipsTheRecordTheBandLacks() throws Exception {
		band = bandWithRecords(ADDRESS);
		// Record 3 is removed from the band. It is still requested, the sync carries on, its hours
		// stay empty and record 4 is saved as usual.
		band.putActivityRecord(3, null);
		tapCircle();
		assertTrue(toastShows(R.string.sync_finished, 10000));
		PhoneHost.runFor(300);
		List<String> expected = expectedRequests();
		// The first command carries the current time, so it is copied from the band instead of
		// being built.
		expected.add(0, band.getCommands().get(0));
		expected.add("[D0@0]");
		assertEquals(expected, band.getCommands());
		assertNull(DatabaseProvider.queryHistoryHour(app, 1, hour("2026-12-04 08")));
		assertRecordSaved(app, 1, 4, CalculateHelper.calculateBurn(1, 175, 60, 1));
	}

	@Test
	public void silentBandTimesOutAndClosesTheLink() {
		band = new BandStandIn(ADDRESS);
		band.setSilent(true);
		band.comeInRange();
		tapCircle();
		assertTrue(PhoneHost.runUntil(() -> band.isLinked(), 3000));
		assertTrue(toastShows(R.string.sync_timeout, 8000));
		assertTrue(PhoneHost.runUntil(() -> !band.isLinked(), 3000));
		// Only the setting command was sent: a silent band is not retried before the link closes.
		assertEquals(1, band.getCommands().size());
	}

	@Test
	public void syncAfterATimeoutMidwayAsksForEveryRecordAgain() {
		band = bandWithRecords(ADDRESS);
		BluetoothActivity activity = tapCircle();
		assertTrue(PhoneHost.runUntil(() -> band.getCommands().size() >= 3, 5000));
		band.setSilent(true);
		assertTrue(toastShows(R.string.sync_timeout, 8000));
		assertTrue(PhoneHost.runUntil(() -> !band.isLinked(), 3000));
		band.setSilent(false);
		int before = band.getCommands().size();
		// A second tap after the timeout starts a fresh sync that asks again from record 0.
		activity.findViewById(R.id.image_circle).performClick();
		assertTrue(toastShows(R.string.sync_finished, 15000));
		PhoneHost.runFor(300);
		List<String> expected = expectedRequests();
		expected.add(0, band.getCommands().get(before));
		expected.add("[D0@0]");
		assertEquals(expected, band.getCommands().subList(before, band.getCommands().size()));
	}

	@Test
	public void refusedLinkIsReportedAsConnectFail() {
		band = new BandStandIn(ADDRESS);
		band.setRefusing(true);
		band.comeInRange();
		tapCircle();
		assertTrue(toastShows(R.string.connect_fail, 5000));
		// When the link is refused, not a single command is sent.
		assertEquals(0, band.getCommands().size());
	}

	@Test
	public void bandFoundAfterBluetoothWentOffIsReportedAsConnectFail() {
		// The circle is never tapped, so Bluetooth is still off when the found broadcast arrives
		// for a device named Global.DEVICE_NAME.
		Robolectric.buildActivity(BluetoothActivity.class).setup();
		PhoneHost.runFor(50);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(Global.DEVICE_NAME);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertTrue(toastShows(R.string.connect_fail, 3000));
	}

	@Test
	public void noBandInRangeIsReportedAfterTheScan() {
		tapCircle();
		// With no band in range, the scan ends with the not-found toast within 9 s.
		assertTrue(toastShows(R.string.Do_not_find_any_device, 9000));
	}
}
