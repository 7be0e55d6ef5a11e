/*
 * Turns GCM push messages into status notifications and reports this device's registration token
 * to the server. For a RECEIVE broadcast, onMessage builds a notification from the "message"
 * extra. The sound and vibration preferences choose its alerts, and tapping it opens
 * MessageListActivity. onRegistered posts the token to the registration endpoint, then stores it
 * and clears the "first_loading" flag in shared preferences. The error and unregistration
 * callbacks do nothing.
 */
package com.cylatra.android.anandtirth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.cylatra.android.basenotifierapp.MessageListActivity;
import com.cylatra.android.basenotifierapp.NotifyMeHttpClient;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The constructor passes this to the base class, so any reassignment of this public non-final
	 * static must happen before the service is created.
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String msg) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the RECEIVE action produces a notification; any other action falls through and is
		// ignored.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String message = intent.getStringExtra("message").toString();

			// Show a status notification
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.ic_launcher, getString(context
					.getApplicationInfo().labelRes) + ": " + message, System.currentTimeMillis());

			// Auto-cancel removes the notification as soon as the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			boolean sound = SharedPreferencesUtil.getSharedPreferencesBoolean(context, "sound",
					true);
			if (sound) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			boolean vibrate = SharedPreferencesUtil.getSharedPreferencesBoolean(context, "vibrate",
					false);
			if (vibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			// The three preferences combine as follows: sound defaults to on and vibrate to off,
			// and "both" overwrites the defaults outright. For example, sound=false, vibrate=false
			// and both=true still gives sound plus vibration.
			boolean both = SharedPreferencesUtil.getSharedPreferencesBoolean(context, "both",
					false);
			if (both) {
				notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			}
			Intent i = new Intent(context, MessageListActivity.class);

			// Request code 0 and flags 0 mean a later call with an equivalent intent gets back the
			// same PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

			notification.setLatestEventInfo(context, getString(context.getApplicationInfo().labelRes),
					message, contentIntent);

			notification.number++;
			// The notification is new, so number goes from 0 to 1 every time. Fixed id 0 makes
			// each message replace the previous one rather than stack.
			notificationManager.notify(0, notification);

		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		AsyncHttpClient client = NotifyMeHttpClient.getInstance(this);

		// Make url to send the token
		Bundle bundle = new Bundle();
		bundle.putString("token", regId);
		// The token travels inside the parameter bundle used to build the URL, since the POST
		// below is sent with null params.
		String url = HttpUtils.getUri(HttpUtils.stagingOrProdURL(false), "/api/registration_token",
				-1, bundle, false).toString();

		// No response handler is given, so the preferences below are written whether or not the
		// server accepts the token.
		client.post(url, null);
		SharedPreferencesUtil.putSharedPreferencesBoolean(getApplicationContext(),
				"first_loading", false);
		SharedPreferencesUtil.putSharedPreferencesString(getApplicationContext(),
				"registration_token", regId);
		Log.d("GCMIntentService", "GCM Registration Token received");
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {

	}

}
