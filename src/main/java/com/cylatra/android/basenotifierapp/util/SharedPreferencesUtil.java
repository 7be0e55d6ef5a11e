/*
 * Wraps the context's default shared preferences with typed getters and setters for strings,
 * booleans and ints. Each setter commits synchronously, so a read through any getter right after a
 * put sees the new value.
 */
package com.cylatra.android.basenotifierapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences; writes commit at once.
 */
public class SharedPreferencesUtil {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getSharedPreferencesString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putSharedPreferencesString(Context context, String key, String value) {
		// commit() writes to storage before returning and blocks the caller; its boolean result is
		// dropped, so a failed write goes unreported.
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getSharedPreferencesInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putSharedPreferencesInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}
}
