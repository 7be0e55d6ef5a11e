// Stand-in for the GCM client library (com.google.android.gcm), written for this project: a plain local
// push registration. register() makes a registration id, keeps it in this stand-in's own preferences and
// hands it to the app's <package>.GCMIntentService; unregister() drops it and tells the service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** Nothing to check: the stand-in needs no push service on the device. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check: the manifest entries matter only to a real push service. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// The id is a random UUID made here; the GCM library gets it from the push service
		// instead.
		String id = UUID.randomUUID().toString();
		preferences(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
		startRegistration(context, "registration_id", id);
	}

	public static void unregister(Context context) {
		String id = getRegistrationId(context);
		preferences(context).edit().remove(KEY_REGISTRATION_ID).commit();
		startRegistration(context, "unregistered", id);
	}

	private static void startRegistration(Context context, String extra, String id) {
		Intent intent = serviceIntent(context, new Intent(ACTION_REGISTRATION));
		intent.putExtra(extra, id);
		context.startService(intent);
	}

	/** Addresses intent to the app's <package>.GCMIntentService. */
	static Intent serviceIntent(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
