/*
 * Inflates the about screen, fills in the installed version name and wires up the back control.
 */
package com.selmemex.max.main.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pearl.PX3763.R;

/** The app's name and version. */
public class SettingsAboutUsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_about_us, container, false);
		TextView text_version = (TextView) view.findViewById(R.id.text_version);
		try {
			// The version is read from the package manager for this app's own package.
			String versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			// getString formats the version name into the R.string.version text.
			text_version.setText(getString(R.string.version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SettingsControls.setBack(view, this);
		return view;
	}
}
