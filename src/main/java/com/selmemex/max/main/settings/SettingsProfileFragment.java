/*
 * Shows and saves the profile whose name is stored in shared preferences, falling back to
 * ParserHelper's defaults when no row exists. Save writes the profile by name and then stores that
 * name as the current one. Because of that, CalculateHelper and later screens read the profile
 * just saved. The language spinner and the saved language both use the positions of
 * Global.ARRAY_LANGUAGE.
 */
package com.selmemex.max.main.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.ParserHelper;

import de.pearl.PX3763.R;

import java.util.Arrays;

public class SettingsProfileFragment extends Fragment {

	private EditText edit_name;
	private RadioGroup radio_group_gender;
	private EditText edit_height;
	private EditText edit_weight;
	private Spinner spinner_language;
	private EditText edit_day_begin;
	private EditText edit_day_end;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_profile, container, false);
		edit_name = (EditText) view.findViewById(R.id.edit_name);
		radio_group_gender = (RadioGroup) view.findViewById(R.id.radio_group_gender);
		edit_height = (EditText) view.findViewById(R.id.edit_height);
		edit_weight = (EditText) view.findViewById(R.id.edit_weight);
		spinner_language = (Spinner) view.findViewById(R.id.spinner_language);
		edit_day_begin = (EditText) view.findViewById(R.id.edit_day_begin);
		edit_day_end = (EditText) view.findViewById(R.id.edit_day_end);
		// The spinner's positions are the indices of ARRAY_LANGUAGE, which both showProfile and
		// actionSave rely on.
		spinner_language.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, Global.ARRAY_LANGUAGE));

		SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		// "NAME" is the fallback when no name has been saved, and it is then shown as the name.
		String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(getActivity(), profile_name);
		// The stored name is shown even when no profile row exists for it.
		edit_name.setText(profile_name);
		if (profile == null) {
			showProfile(ParserHelper.DEFAULT_GENDER, ParserHelper.DEFAULT_HEIGHT, ParserHelper.DEFAULT_WEIGHT,
					Global.ARRAY_LANGUAGE[0], ParserHelper.DEFAULT_DAY_TIME_BEGIN, ParserHelper.DEFAULT_DAY_TIME_END);
		} else {
			showProfile(profile.getGender(), profile.getHeight(), profile.getWeight(), profile.getLanguage(),
					profile.getDatetimeBegin(), profile.getDatetimeEnd());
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

	private void showProfile(int gender, double height, double weight, String language, int dayBegin, int dayEnd) {
		// 0 selects female and any other value selects male.
		radio_group_gender.check(gender == 0 ? R.id.radio_female : R.id.radio_male);
		// Height and weight are stored as doubles but shown truncated to whole numbers.
		SettingsControls.setNumber(edit_height, height);
		SettingsControls.setNumber(edit_weight, weight);
		// indexOf returns -1 for a language that is not in the list, and also for null, so max
		// picks the first entry instead.
		spinner_language.setSelection(Math.max(0, Arrays.asList(Global.ARRAY_LANGUAGE).indexOf(language)));
		SettingsControls.setNumber(edit_day_begin, dayBegin);
		SettingsControls.setNumber(edit_day_end, dayEnd);
	}

	private void actionSave() {
		if (!SettingsControls.allFilled(getActivity(), edit_name, edit_height, edit_weight, edit_day_begin, edit_day_end)) {
			return;
		}
		Profile profile = new Profile();
		profile.setName(edit_name.getText().toString().trim());
		// Any state other than female checked, including no selection, is saved as 1.
		profile.setGender(radio_group_gender.getCheckedRadioButtonId() == R.id.radio_female ? 0 : 1);
		// The field is parsed as a whole number, so height and weight are always saved without
		// fractions.
		profile.setHeight(SettingsControls.number(edit_height));
		profile.setWeight(SettingsControls.number(edit_weight));
		// The spinner position maps straight back to the language text that is stored.
		profile.setLanguage(Global.ARRAY_LANGUAGE[spinner_language.getSelectedItemPosition()]);
		profile.setDatetimeBegin(SettingsControls.number(edit_day_begin));
		profile.setDatetimeEnd(SettingsControls.number(edit_day_end));
		// saveProfile matches on the name, so a changed name inserts a new profile row and the old
		// row stays.
		DatabaseProvider.saveProfile(getActivity(), profile);

		SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		// The preference is written after the row is saved, so the current name always points to a
		// profile that was just stored; commit writes synchronously.
		mPrefs.edit().putString("KEY_PROFILE_NAME", profile.getName()).commit();
		SettingsControls.saved(getActivity());
	}
}
