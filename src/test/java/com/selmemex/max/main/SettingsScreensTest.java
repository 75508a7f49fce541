/*
 * Tests MainActivity's settings fragment, tagged "FRAGMENT_SETTINGS", whose rows each open a
 * sub-screen fragment by tag and hide the settings fragment. Each sub-screen's back control
 * removes that sub-screen again. Most tests fill in a sub-screen, tap save, and read the result
 * through the command ParserHelper builds for the band or through the preferences. This shows the
 * screens write the same storage the sync reads.
 */
package com.selmemex.max.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;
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
import java.util.List;

import de.pearl.PX3763.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity shows the settings screen, whose rows open the sub-screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private Application app;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneHost.install(app);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhoneHost.runFor(50);
	}

	@After
	public void tearDown() {
		PhoneHost.shutDown();
	}

	private Fragment settings() {
		return activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS");
	}

	/** Taps the settings row; its screen shows and the settings screen is hidden. */
	private View open(int row, String tag) {
		// Fragment transactions run later on the main looper, so the clock is advanced before the
		// hidden state is checked.
		settings().getView().findViewById(row).performClick();
		PhoneHost.runFor(50);
		assertTrue(settings().isHidden());
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps the screen's back control; the settings screen shows again. */
	private void back(View screen, String tag) {
		screen.findViewById(R.id.button_back).performClick();
		PhoneHost.runFor(50);
		assertFalse(settings().isHidden());
		// Back must remove the sub-screen fragment entirely, not just hide it.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
	}

	private static void type(View screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static String settingValue(Application app) {
		return new String(ParserHelper.getSettingValue(app));
	}

	@Test
	public void profileScreenSavesWhatTheBandAndTheBurnUse() {
		View screen = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
		// Height is pre-filled with 175 when no profile is saved.
		assertEquals("175", ((EditText) screen.findViewById(R.id.edit_height)).getText().toString());
		type(screen, R.id.edit_name, "Anna");
		screen.findViewById(R.id.radio_female).performClick();
		type(screen, R.id.edit_height, "160");
		// An empty weight makes save refuse with a toast. The language request staying at 0 shows
		// that nothing was stored.
		type(screen, R.id.edit_weight, "");
		type(screen, R.id.edit_day_begin, "8");
		type(screen, R.id.edit_day_end, "22");
		((Spinner) screen.findViewById(R.id.spinner_language)).setSelection(0);
		screen.findViewById(R.id.button_save).performClick();
		assertEquals(app.getString(R.string.fill_every_field), ShadowToast.getTextOfLatestToast());
		assertEquals("[D0@0]", new String(ParserHelper.getLanguageRequestValue(app)));

		type(screen, R.id.edit_weight, "50");
		screen.findViewById(R.id.button_save).performClick();
		SharedPreferences prefs = app.getSharedPreferences("KEY_WRISTBAND", 0);
		assertEquals("Anna", prefs.getString("KEY_PROFILE_NAME", null));
		// Begin 8 and end 22 become a zero-padded day range of 08:00-22:00 and the reversed night
		// range 22:00-08:00.
		assertTrue(settingValue(app).contains("@08:00-22:00@22:00-08:00@"));
		assertEquals("[D0@1]", new String(ParserHelper.getLanguageRequestValue(app)));
		List<HistoryHour> hours = new ArrayList<HistoryHour>();
		hours.add(new HistoryHour());
		hours.get(0).setStep(1000);
		// calculateAllBurn reads the saved profile: the female radio gives gender 0, with height
		// 160 and weight 50.
		CalculateHelper.calculateAllBurn(app, hours);
		assertEquals(CalculateHelper.calculateBurn(0, 160, 50, 1000), hours.get(0).getBurn(), 1e-9);
		back(screen, "FRAGMENT_SETTINGS_PROFILE");
	}

	@Test
	public void goalScreenSavesTheStepGoalThatTheBandGets() {
		View screen = open(R.id.layout_goal, "FRAGMENT_SETTINGS_GOAL");
		// The default 2000 shown here matches the goal at the end of the default setting command.
		assertEquals("2000", ((EditText) screen.findViewById(R.id.edit_step_goal)).getText().toString());
		type(screen, R.id.edit_step_goal, "8000");
		screen.findViewById(R.id.button_save).performClick();
		// The goal is the last field of the setting command.
		assertTrue(settingValue(app).endsWith("@8000]"));
		back(screen, "FRAGMENT_SETTINGS_GOAL");
	}

	@Test
	public void alarmScreenSavesThreeAlarmsThatTheBandGets() {
		View screen = open(R.id.layout_alarm, "FRAGMENT_SETTINGS_ALARM");
		type(screen, R.id.edit_hour_1, "7");
		type(screen, R.id.edit_minute_1, "30");
		((CheckBox) screen.findViewById(R.id.check_alarm_2)).setChecked(false);
		type(screen, R.id.edit_hour_2, "6");
		type(screen, R.id.edit_hour_3, "12");
		type(screen, R.id.edit_minute_3, "15");
		screen.findViewById(R.id.button_save).performClick();
		// The message shows the full setting command if the check fails.
		assertTrue(settingValue(app), settingValue(app).contains("@07:30;99:00;12:15@"));
		back(screen, "FRAGMENT_SETTINGS_ALARM");
	}

	@Test
	public void remindFunctionScreenKeepsBothSwitches() {
		View screen = open(R.id.layout_remind_function, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
		// Both boxes start unchecked, so one tap turns the call reminder on. The SMS read below
		// defaults to true, so it proves false was actually written rather than left absent.
		screen.findViewById(R.id.check_call_reminder).performClick();
		screen.findViewById(R.id.button_save).performClick();
		SharedPreferences prefs = app.getSharedPreferences("KEY_WRISTBAND", 0);
		assertTrue(prefs.getBoolean("KEY_CALL_REMINDER", false));
		assertFalse(prefs.getBoolean("KEY_SMS_REMINDER", true));
		back(screen, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
	}

	@Test
	public void aboutUsScreenShowsTheVersion() {
		View screen = open(R.id.layout_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
		assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.text_version)).getText().toString());
		back(screen, "FRAGMENT_SETTINGS_ABOUT_US");
	}

	@Test
	public void titleLogoLeadsToTheBandScreen() {
		// The logo starts BluetoothActivity and also finishes MainActivity.
		settings().getView().findViewById(R.id.image_title_logo).performClick();
		assertEquals(BluetoothActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
