package com.cylatra.android.basenotifierapp.http;

import android.net.Uri;
import android.os.Bundle;

/**
 * Builds the server URLs. BASE_URL is a setting: tests and the start point it at the stub server.
 */
public class HttpUtils {

	public static String BASE_URL = "http://localhost:8080";

	/**
	 * The same base URL for both values, without a trailing slash.
	 */
	public static String stagingOrProdURL(boolean staging) {
		return BASE_URL;
	}

	/**
	 * base + path, then "/" + id unless id is -1, then each String entry of params as an encoded
	 * query parameter.
	 */
	public static Uri getUri(String base, String path, long id, Bundle params, boolean flag) {
		Uri.Builder builder = Uri.parse(base + path + (id != -1 ? "/" + id : "")).buildUpon();
		if (params != null) {
			for (String key : params.keySet()) {
				// Each key becomes its own encoded query parameter.
				builder.appendQueryParameter(key, params.getString(key));
			}
		}
		return builder.build();
	}
}
