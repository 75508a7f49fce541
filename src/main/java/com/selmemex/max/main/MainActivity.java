/*
 * Shows the settings screen in a single fragment container and provides static helpers that each
 * run one fragment transaction.
 */
package com.selmemex.max.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import de.pearl.PX3763.R;

public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The fragment is added only on a fresh start; after a restore, the fragment manager
		// brings the settings fragment back itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			addFragment(getSupportFragmentManager(), new SettingsFragment(), "FRAGMENT_SETTINGS");
		}
	}

	public static void addFragment(FragmentManager fMgr, Fragment fragment, String tag) {
		// commit schedules the transaction to run later on the main thread rather than at once.
		fMgr.beginTransaction().add(R.id.layout_fragment_container, fragment, tag).commit();
	}

	public static void removeFragment(FragmentManager fMgr, Fragment fragment) {
		fMgr.beginTransaction().remove(fragment).commit();
	}

	public static void showFragment(FragmentManager fMgr, Fragment fragment) {
		fMgr.beginTransaction().show(fragment).commit();
	}
}
