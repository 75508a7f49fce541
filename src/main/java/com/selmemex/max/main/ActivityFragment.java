/*
 * Holds one static action that screens share: leaving for BluetoothActivity.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.selmemex.max.splash.BluetoothActivity;

public class ActivityFragment extends Fragment {

	/** The title logo leads back to the band screen. */
	public static void actionClickLogo(Activity activity) {
		activity.startActivity(new Intent(activity, BluetoothActivity.class));
		// Finishing the calling activity keeps it from staying under the band screen on the back
		// stack.
		activity.finish();
	}
}
