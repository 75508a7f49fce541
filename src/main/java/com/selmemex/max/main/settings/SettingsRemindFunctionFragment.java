/*
 * Shows two checkboxes for call and SMS reminders and fills them from the private "KEY_WRISTBAND"
 * preferences when the view is built, treating a key that was never stored as unchecked. Both
 * values are written back only when save is tapped. The reminder tests show that the service reads
 * these same keys before it forwards a call or SMS to the band.
 */
package com.selmemex.max.main.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import de.pearl.PX3763.R;

/** Call and SMS reminders on or off, kept in prefs "KEY_WRISTBAND". */
public class SettingsRemindFunctionFragment extends Fragment {

	private CheckBox check_call_reminder;
	private CheckBox check_sms_reminder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_remind_function, container, false);
		check_call_reminder = (CheckBox) view.findViewById(R.id.check_call_reminder);
		check_sms_reminder = (CheckBox) view.findViewById(R.id.check_sms_reminder);
		// Declared final so that the save listener below reuses this same preferences object.
		final SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		check_call_reminder.setChecked(mPrefs.getBoolean("KEY_CALL_REMINDER", false));
		check_sms_reminder.setChecked(mPrefs.getBoolean("KEY_SMS_REMINDER", false));

		SettingsControls.setBack(view, this);
		view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both keys are written on every save, even if only one box changed. commit writes
				// synchronously, so the values are stored before SettingsControls.saved runs.
				mPrefs.edit().putBoolean("KEY_CALL_REMINDER", check_call_reminder.isChecked())
						.putBoolean("KEY_SMS_REMINDER", check_sms_reminder.isChecked()).commit();
				SettingsControls.saved(getActivity());
			}
		});
		return view;
	}
}
