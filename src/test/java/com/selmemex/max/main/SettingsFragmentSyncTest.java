/*
 * Drives MainActivity's settings screen against a BandStandIn. PhoneHost installs a MaxBLEService
 * and advances time through runFor and runUntil, while the band records every command it receives.
 * The fixtures come from BluetoothActivitySyncTest, so syncing from the settings screen is held to
 * the same command order and stored records as syncing from the start screen.
 */
package com.selmemex.max.main;

import android.app.Application;
import android.widget.ToggleButton;

import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.stubs.BandStandIn;
import com.selmemex.max.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.pearl.PX3763.R;

import static com.selmemex.max.splash.BluetoothActivitySyncTest.ADDRESS;
import static com.selmemex.max.splash.BluetoothActivitySyncTest.assertRecordSaved;
import static com.selmemex.max.splash.BluetoothActivitySyncTest.bandWithRecords;
import static com.selmemex.max.splash.BluetoothActivitySyncTest.expectedRequests;
import static com.selmemex.max.splash.BluetoothActivitySyncTest.hour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings screen's Bluetooth switch and sync button, and the bound band. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentSyncTest {

	private Application app;
	private MaxBLEService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = PhoneHost.install(app);
		// The step count is static in ParserHelper and outlives a single test in the same JVM, so
		// it is reset before each test.
		ParserHelper.setSteps(0);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Lets the work posted during activity setup run before any test taps a control.
		PhoneHost.runFor(50);
	}

	@After
	public void tearDown() {
		PhoneHost.shutDown();
	}

	private void switchBluetooth(boolean on) {
		ToggleButton button_bluetooth_switch = (ToggleButton) activity.findViewById(R.id.button_bluetooth_switch);
		// Asserting the opposite state first makes sure the click really flips the switch rather
		// than repeating a state.
		assertEquals(!on, button_bluetooth_switch.isChecked());
		button_bluetooth_switch.performClick();
	}

	private void syncWith(final BandStandIn band) {
		switchBluetooth(true);
		// Waits until both the band side and the service report the link before going on.
		assertTrue(PhoneHost.runUntil(() -> band.isLinked() && service.getConnectionState() == 2, 5000));
		PhoneHost.runFor(200); // the connected broadcast is handled: a person taps sync later than that
		// Toasts from connecting are cleared so that the count below covers only this sync.
		ShadowToast.reset();
		activity.findViewById(R.id.button_sync).performClick();
		final String finished = app.getString(R.string.sync_finished);
		assertTrue(PhoneHost.runUntil(() -> finished.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The extra 300 ms gives a second completion toast time to appear, which would mean the
		// records were saved twice.
		PhoneHost.runFor(300);
		assertEquals("one sync, saved once", 1, ShadowToast.shownToastCount());
	}

	@Test
	public void leavingTheScreenWhileBluetoothTurnsOnStopsItsTimers() {
		switchBluetooth(true);
		// The test passes only if advancing the clock 3.5 s after destroy throws nothing, so any
		// timer the switch started must stop with the screen.
		controller.pause().stop().destroy();
		PhoneHost.runFor(3500);
	}

	@Test
	public void syncAfterATimeoutMidwayAsksForEveryRecordAgain() {
		final BandStandIn band = bandWithRecords(ADDRESS);
		switchBluetooth(true);
		assertTrue(PhoneHost.runUntil(() -> band.isLinked() && service.getConnectionState() == 2, 5000));
		PhoneHost.runFor(200);
		activity.findViewById(R.id.button_sync).performClick();
		// At least three commands means the setting command plus two record requests have been
		// sent, so the band goes silent in the middle of a sync.
		assertTrue(PhoneHost.runUntil(() -> band.getCommands().size() >= 3, 5000));
		band.setSilent(true);
		final String timeout = app.getString(R.string.sync_timeout);
		// Both the timeout toast and the dropped link are required before the band talks again.
		assertTrue(PhoneHost.runUntil(() -> timeout.equals(ShadowToast.getTextOfLatestToast()) && !band.isLinked(), 8000));
		band.setSilent(false);
		int before = band.getCommands().size();
		syncWith(band);
		List<String> expected = expectedRequests();
		// The new sync's first command carries the current time, so it is taken from the band. It
		// is followed by all fourteen requests from record 0 and then the language request, which
		// shows the sync does not resume where the timeout left off.
		expected.add(0, band.getCommands().get(before));
		expected.add("[D0@0]");
		assertEquals(expected, band.getCommands().subList(before, band.getCommands().size()));
	}

	@Test
	public void switchAndSyncBindTheBandAndAnotherBandWipesTheOldData() throws Exception {
		BandStandIn first = bandWithRecords(ADDRESS);
		syncWith(first);
		assertEquals(ADDRESS, SettingsFragment.getBoundDeviceAddress(app));
		assertEquals(ADDRESS, service.getDeviceAddress());
		assertRecordSaved(app, 1, 0, CalculateHelper.calculateBurn(1, 175, 60, 1));
		// 16 = one setting command + 7 activity requests + 7 sleep requests + one language
		// request.
		assertEquals(16, first.getCommands().size());

		switchBluetooth(false);
		assertTrue(PhoneHost.runUntil(() -> !first.isLinked(), 5000));
		PhoneHost.runFor(200);
		// With the first band out of range, the next scan can only find the second band.
		first.leaveRange();

		BandStandIn second = new BandStandIn("66:77:88:99:AA:BB");
		second.putActivityRecord(0, "20261110@1000,1,5,5");
		second.comeInRange();
		syncWith(second);
		assertEquals("66:77:88:99:AA:BB", SettingsFragment.getBoundDeviceAddress(app));
		assertEquals("66:77:88:99:AA:BB", service.getDeviceAddress());
		// Binding the second band wipes the first band's hours. Only the second band's single
		// record is stored, at hour 10 with 10 steps.
		assertNull(DatabaseProvider.queryHistoryHour(app, 1, hour("2026-12-01 08")));
		assertEquals(10, DatabaseProvider.queryHistoryHour(app, 1, hour("2026-11-10 10")).getStep());
	}
}
