/*
 * Shows and saves the current profile's three alarms. The views sit in parallel arrays whose
 * indices 0 to 2 match the Alarm's unsuffixed, _1 and _2 fields. onCreateView fills them from the
 * database or from ParserHelper's defaults, and the save button writes all nine values back as one
 * row.
 */
package com.selmemex.max.main.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;

import de.pearl.PX3763.R;

/** Three alarms, each on or off with its hour and minute. State 0 is on, 1 is off. */
public class SettingsAlarmFragment extends Fragment {

	/**
	 * Index i in all three arrays belongs to the same alarm.
	 */
	private CheckBox[] check_alarm = new CheckBox[3];
	private EditText[] edit_hour = new EditText[3];
	private EditText[] edit_minute = new EditText[3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		int[] checkIds = {R.id.check_alarm_1, R.id.check_alarm_2, R.id.check_alarm_3};
		int[] hourIds = {R.id.edit_hour_1, R.id.edit_hour_2, R.id.edit_hour_3};
		int[] minuteIds = {R.id.edit_minute_1, R.id.edit_minute_2, R.id.edit_minute_3};
		for (int i = 0; i < 3; i++) {
			check_alarm[i] = (CheckBox) view.findViewById(checkIds[i]);
			edit_hour[i] = (EditText) view.findViewById(hourIds[i]);
			edit_minute[i] = (EditText) view.findViewById(minuteIds[i]);
		}

		// The profile ID comes from BluetoothActivity.initProfileID, and both reading and saving
		// use it.
		Alarm alarm = DatabaseProvider.queryAlarm(getActivity(), BluetoothActivity.initProfileID(getActivity()));
		// When no alarm row exists yet, all three alarms show the same default values.
		if (alarm == null) {
			for (int i = 0; i < 3; i++) {
				showAlarm(i, ParserHelper.DEFAULT_ALARM_STATE, ParserHelper.DEFAULT_ALARM_HOUR, ParserHelper.DEFAULT_ALARM_MINUTE);
			}
		} else {
			showAlarm(0, alarm.getState(), alarm.getHour(), alarm.getMinute());
			showAlarm(1, alarm.getState_1(), alarm.getHour_1(), alarm.getMinute_1());
			showAlarm(2, alarm.getState_2(), alarm.getHour_2(), alarm.getMinute_2());
		}

		SettingsControls.setBack(view, this);
		view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionSave();
			}
		});
		return view;
	}

	private void showAlarm(int i, int state, int hour, int minute) {
		// A checked box means on, which is state 0.
		check_alarm[i].setChecked(state == 0);
		SettingsControls.setNumber(edit_hour[i], hour);
		SettingsControls.setNumber(edit_minute[i], minute);
	}

	private int state(int i) {
		// This is the inverse of showAlarm: checked gives 0 and unchecked gives 1.
		return check_alarm[i].isChecked() ? 0 : 1;
	}

	private void actionSave() {
		// All six fields must hold text; otherwise a toast appears and nothing is saved.
		if (!SettingsControls.allFilled(getActivity(), edit_hour[0], edit_minute[0], edit_hour[1], edit_minute[1],
				edit_hour[2], edit_minute[2])) {
			return;
		}
		Alarm alarm = new Alarm();
		alarm.setState(state(0));
		// No range is checked, so whatever whole numbers were typed are stored.
		alarm.setHour(SettingsControls.number(edit_hour[0]));
		alarm.setMinute(SettingsControls.number(edit_minute[0]));
		alarm.setState_1(state(1));
		alarm.setHour_1(SettingsControls.number(edit_hour[1]));
		alarm.setMinute_1(SettingsControls.number(edit_minute[1]));
		alarm.setState_2(state(2));
		alarm.setHour_2(SettingsControls.number(edit_hour[2]));
		alarm.setMinute_2(SettingsControls.number(edit_minute[2]));
		// saveAlarm updates the profile's single alarm row or inserts it the first time.
		DatabaseProvider.saveAlarm(getActivity(), BluetoothActivity.initProfileID(getActivity()), alarm);
		SettingsControls.saved(getActivity());
	}
}
