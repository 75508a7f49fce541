/*
 * Shows and saves the current profile's daily step goal. The field is filled from the goal row or,
 * when there is none, from ParserHelper.DEFAULT_GOAL_STEP. Save parses the field and upserts the
 * row for the profile that BluetoothActivity.initProfileID returns.
 */
package com.selmemex.max.main.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selmemex.max.been.Goal;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;

import de.pearl.PX3763.R;

public class SettingsGoalFragment extends Fragment {

	private EditText edit_step_goal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_goal, container, false);
		edit_step_goal = (EditText) view.findViewById(R.id.edit_step_goal);
		Goal goal = DatabaseProvider.queryGoal(getActivity(), BluetoothActivity.initProfileID(getActivity()));
		// setNumber takes a double, so the int goal is shown without a fraction.
		SettingsControls.setNumber(edit_step_goal, goal != null ? goal.getStep() : ParserHelper.DEFAULT_GOAL_STEP);

		SettingsControls.setBack(view, this);
		view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field shows the fill-every-field toast and saves nothing.
				if (SettingsControls.allFilled(getActivity(), edit_step_goal)) {
					Goal goal = new Goal();
					goal.setStep(SettingsControls.number(edit_step_goal));
					// The profile ID is looked up again at click time instead of being kept from
					// onCreateView.
					DatabaseProvider.saveGoal(getActivity(), BluetoothActivity.initProfileID(getActivity()), goal);
					SettingsControls.saved(getActivity());
				}
			}
		});
		return view;
	}
}
