package com.cylatra.android.basenotifierapp.widget;

import android.app.Dialog;
import android.content.Context;

import com.cylatra.android.basenotifierapp.ProgressDialog;
import com.cylatra.android.basenotifierapp.R;

/**
 * The app's progress dialog with the "loading" text.
 */
public class AppProgressDialog {

	/**
	 * The caller keeps the returned dialog to dismiss it when loading ends.
	 */
	public static Dialog show(Context context) {
		return ProgressDialog.show(context, context.getString(R.string.loading));
	}
}
