/*
 * Helps the settings screens: it wires the back control, checks that fields are filled, and moves
 * whole numbers between text fields and values.
 */
package com.selmemex.max.main.settings;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selmemex.max.main.SettingsFragment;

import de.pearl.PX3763.R;

/** The back control and the number fields of the settings screens. */
class SettingsControls {

	/** The screen's back control goes back to the settings screen. */
	static void setBack(View view, final Fragment fragment) {
		view.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment's activity is looked up at click time, not when the listener is
				// set.
				SettingsFragment.actionBack(fragment.getActivity(), fragment);
			}
		});
	}

	/** True when every field holds text; else says so in a short message. */
	static boolean allFilled(Context context, EditText... fields) {
		for (EditText field : fields) {
			// Text made only of spaces counts as empty. The check stops at the first empty field,
			// so only one toast appears.
			if (field.getText().toString().trim().length() == 0) {
				Toast.makeText(context, context.getString(R.string.fill_every_field), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	static int number(EditText field) {
		// The text is trimmed before parsing. Text that is not a whole number, such as "1.5",
		// makes parseInt throw NumberFormatException; allFilled only rules out empty text.
		return Integer.parseInt(field.getText().toString().trim());
	}

	static void setNumber(EditText field, double value) {
		// The int cast drops the fraction, so 175.9 is shown as 175.
		field.setText(String.valueOf((int) value));
	}

	static void saved(Context context) {
		Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
	}
}
