package com.cylatra.android.basenotifierapp;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's wait dialog: indeterminate, not cancelable, already shown.
 */
public class ProgressDialog {

	/**
	 * No title, indeterminate, not cancelable. The caller owns the dialog and must dismiss it.
	 */
	public static Dialog show(Context context, String message) {
		return android.app.ProgressDialog.show(context, null, message, true, false);
	}
}
