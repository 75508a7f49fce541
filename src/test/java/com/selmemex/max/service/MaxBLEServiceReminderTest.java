/*
 * Connects a BandStandIn through MainActivity's Bluetooth switch, then sends system broadcasts for
 * a ringing call or a received SMS and checks the single command the band gets. The reminder
 * switches are set directly in the "KEY_WRISTBAND" preferences, under the keys the remind function
 * screen writes. The service forwards an event only while its key is true.
 */
package com.selmemex.max.service;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.selmemex.max.main.MainActivity;
import com.selmemex.max.stubs.BandStandIn;
import com.selmemex.max.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pearl.PX3763.R;

import static com.selmemex.max.splash.BluetoothActivitySyncTest.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the band connected, an incoming call or SMS reaches it while its reminder is on. */
@RunWith(RobolectricTestRunner.class)
public class MaxBLEServiceReminderTest {

	private Application app;
	private BandStandIn band;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		final MaxBLEService service = PhoneHost.install(app);
		band = new BandStandIn(ADDRESS);
		band.comeInRange();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhoneHost.runFor(50);
		activity.findViewById(R.id.button_bluetooth_switch).performClick();
		// Setup only links and never syncs, so the band's command list is empty when each test
		// begins.
		assertTrue(PhoneHost.runUntil(() -> band.isLinked() && service.getConnectionState() == 2, 5000));
	}

	@After
	public void tearDown() {
		PhoneHost.shutDown();
	}

	private void setReminder(String key, boolean on) {
		// commit writes synchronously, so the service sees the new value at the very next
		// broadcast.
		app.getSharedPreferences("KEY_WRISTBAND", 0).edit().putBoolean(key, on).commit();
	}

	private void ring(String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	@Test
	public void ringingCallReachesTheBandOnlyWithTheCallReminderOn() {
		ring("+86 138-0013-8000");
		PhoneHost.runFor(300);
		// Both reminders are off by default, so nothing reaches the band even after 300 ms.
		assertEquals(0, band.getCommands().size());

		setReminder("KEY_CALL_REMINDER", true);
		ring("+86 138-0013-8000");
		assertTrue(PhoneHost.runUntil(() -> band.getCommands().size() == 1, 3000));
		// The number is filtered to 13800138000: the leading 86 and all separators are dropped.
		// The 11 in front of it is that digit count.
		assertEquals("[E0@1@11@13800138000]", band.getCommands().get(0));
	}

	@Test
	public void receivedSmsReachesTheBandWithTheSmsReminderOn() {
		setReminder("KEY_SMS_REMINDER", true);
		// SMS-DELIVER from 0301234567 (national numbering), 8-bit data "hi"
		byte[] pdu = hex("00040A81301032547600046221510000000002" + "6869");
		// The "pdus" array and the "3gpp" format are the extras an SMS_RECEIVED intent carries.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
		assertTrue(PhoneHost.runUntil(() -> band.getCommands().size() == 1, 3000));
		// The command carries the sender's 10-digit count followed by the digits.
		assertEquals("[F0@10@0301234567]", band.getCommands().get(0));
	}

	/**
	 * Reads two hex characters per byte; integer division ignores a trailing odd character.
	 */
	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
