/*
 * Handles GCM push events: each received message becomes one auto-cancelling status-bar
 * notification that opens the message list, and a new registration token is posted to the server
 * and stored in shared preferences. The sender ID is a static field that the launcher overwrites
 * from config before registering. Error and unregistration callbacks do nothing.
 */
package com.cylatra.android.basenotifierapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

public class GCMIntentService extends GCMBaseIntentService{
	
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GCMIntentService() {
		// The sender ID is read when the service is constructed, so it must already hold the
		// config value by then.
		super(SENDER_ID);
	};

	@Override
	protected void onError(Context context, String msg) {
		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		final String intentAction = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intentAction)) {
			final String message = intent.getStringExtra("message").toString();
			if (Preferences.DEBUG) Log.d("GCMIntentService", "Message: "+message);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The ticker text joins the app label and the message with no separator.
			Notification notification = new Notification(R.drawable.ic_launcher, getString(context.getApplicationInfo().labelRes)+message, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent intent2 = new Intent(context, MessageListActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent2, 0);
			notification.setLatestEventInfo(context, getString(context.getApplicationInfo().labelRes), message, pendingIntent);
			// A new notification starts with a count of zero, so this sets it to 1.
			notification.number += 1;
			// The fixed id 0 replaces any earlier notification from this service rather than
			// stacking them.
			notificationManager.notify(0, notification);
		}
	}
	
	@Override
	protected void onRegistered(Context context, String regId) {
		
		//Send registration token to server
		AsyncHttpClient client = NotifyMeHttpClient.getInstance(this);
		Bundle params = new Bundle();
		params.putString("token", regId);
		String url = HttpUtils.getUri(HttpUtils.stagingOrProdURL(false), "/api/registration_token", -1, params, false).toString();
		client.post(url, null);
		// Clearing this flag makes the launcher skip the device and manifest checks on later
		// starts.
		SharedPreferencesUtil.putSharedPreferencesBoolean(getApplicationContext(), "first_loading", false);
		SharedPreferencesUtil.putSharedPreferencesString(getApplicationContext(), "registration_token", regId);
		Log.d("GCMIntentService", "GCM Registration Token: "+regId);
	}

	@Override
	protected void onUnregistered(Context ctx, String arg1) {
		
	}
}
