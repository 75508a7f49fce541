/*
 * Provides small wrappers that build a progress dialog, or hide or dismiss a dialog; the hide and
 * dismiss wrappers do nothing when given null.
 */
package com.selmemex.max.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

	/** A new progress dialog with the message; the caller adds its listeners and shows it. */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}

	public static void hideDialog(Dialog dialog) {
		if (dialog != null) {
			// hide only makes the dialog invisible, so the same dialog can be shown again; dismiss
			// below removes it.
			dialog.hide();
		}
	}

	public static void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
