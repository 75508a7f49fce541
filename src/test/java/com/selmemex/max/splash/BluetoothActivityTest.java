/*
 * Robolectric tests of BluetoothActivity's first screen. Each test builds a fresh activity through
 * its full create, start and resume setup after PhoneHost is installed. The tests check three
 * things: the screen's views are present, the skip view starts MainActivity with the new-start-up
 * extra and finishes the activity, and the back key shows a quit dialog whose negative button ends
 * the activity.
 */
package com.selmemex.max.splash;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.selmemex.max.main.MainActivity;
import com.selmemex.max.stubs.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.pearl.PX3763.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen opens with its layout; skip and the back key. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	private BluetoothActivity activity;

	@Before
	public void setUp() {
		// Install must come before the activity is built, so any bindService made during setup is
		// answered with the created MaxBLEService. It also clears bands and any crash recorded by
		// an earlier test.
		PhoneHost.install(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Disconnects the service and waits for band links to end, so no app thread carries on
		// into the next test.
		PhoneHost.shutDown();
	}

	@Test
	public void opensWithCircleSkipAndGoalAt75() {
		assertNotNull(activity.findViewById(R.id.image_circle));
		assertNotNull(activity.findViewById(R.id.layout_skip));
		assertEquals(75, ((ProgressBar) activity.findViewById(R.id.progress_goal)).getProgress());
	}

	@Test
	public void skipOpensMainActivity() {
		activity.findViewById(R.id.layout_skip).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("KEY_IS_NEW_START_UP", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyAsksWhetherToQuit() {
		// Both halves of the key press are sent, so handling tied to either the down or the up
		// event runs. The dialog is then the latest one Robolectric recorded.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse("the app waits for the choice", activity.isFinishing());
		assertEquals(activity.getString(R.string.finish_app_select), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper for 20 ms so that whatever the button posts gets handled. It also
		// fails the test if an app thread crashed meanwhile.
		PhoneHost.runFor(20);
		assertTrue(activity.isFinishing());
	}
}
