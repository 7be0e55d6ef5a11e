/*
 * Hands out one lazily created AsyncHttpClient shared by all callers. Each call adds the stored
 * X-AUTH-KEY header if one exists, and destroy drops the client so the next call builds a new one.
 */
package com.cylatra.android.basenotifierapp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

public class NotifyMeHttpClient {

	private static AsyncHttpClient mClient;

	public static AsyncHttpClient getInstance(Context context) {
		if (mClient == null) {
			mClient = new AsyncHttpClient();
		}
		String user_key = SharedPreferencesUtil.getSharedPreferencesString(
				context, "X-AUTH-KEY", null);
		if (user_key != null) {
			mClient.addHeader("X-AUTH-KEY", user_key);
		}
		return mClient;
	}

	public static void destroy() {
		mClient = null;
	}
}
