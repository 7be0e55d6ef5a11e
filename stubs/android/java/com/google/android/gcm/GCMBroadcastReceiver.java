// Stand-in for the GCM client library (com.google.android.gcm), written for this project: the receiver
// named in the manifest for the push intents (RECEIVE, REGISTRATION); it passes each intent on to the
// app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(GCMRegistrar.serviceIntent(context, new Intent(intent)));
	}
}
