// Stand-in for Android Maps Extensions (com.androidmapsextensions), written for this project:
// draws a cluster marker as a round badge with the number of its markers.
package com.androidmapsextensions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class DefaultClusterOptionsProvider {

	private final Resources mResources;

	public DefaultClusterOptionsProvider(Resources resources) {
		mResources = resources;
	}

	View createClusterView(Context context, int count) {
		GradientDrawable badge = new GradientDrawable();
		badge.setShape(GradientDrawable.OVAL);
		badge.setColor(Color.rgb(0x33, 0x66, 0xCC));
		badge.setStroke(Math.round(2 * mResources.getDisplayMetrics().density), Color.WHITE);
		TextView view = new TextView(context);
		view.setBackgroundDrawable(badge);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setText(String.valueOf(count));
		return view;
	}
}
