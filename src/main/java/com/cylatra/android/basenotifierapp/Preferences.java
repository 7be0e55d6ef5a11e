package com.cylatra.android.basenotifierapp;

public class Preferences {
	// Whether to invoke Log events in the app.
	public static boolean DEBUG = true;
}
