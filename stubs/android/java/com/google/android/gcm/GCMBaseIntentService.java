// Stand-in for the GCM client library (com.google.android.gcm), written for this project: the base of the
// app's GCMIntentService. It hands the registration intents that GCMRegistrar sends, and the RECEIVE
// intents of pushed messages, to the app's callbacks; as the push service does, it drops a pushed message
// while the app holds no registration id.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/** The sender ids matter only to a real push service; the stand-in does not use them. */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// This stub never calls onError; the GCM library calls it when a registration intent
		// carries an error extra.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)
				&& !GCMRegistrar.getRegistrationId(this).equals("")) {
			onMessage(this, intent);
		}
	}
}
