/*
 * Performs a blocking HTTP GET and returns the body only for a 200 answer, with each line ending
 * in a newline. Any other status or an IOException yields null, and the failure is logged only
 * when debug logging is on.
 */
package com.cylatra.android.basenotifierapp.util;

import android.util.Log;

import com.cylatra.android.basenotifierapp.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain blocking GET, for use off the main thread.
 */
public class HttpRetriever {

	/**
	 * Returns the body of a 200 answer, else null.
	 */
	public String retrieve(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200 returns null without reading the body, and the finally block
				// still disconnects.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so a body "a\r\nb" comes back as "a\nb\n" and
					// an empty body as an empty string.
					body.append(line).append('\n');
				}
				return body.toString();
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			if (Preferences.DEBUG) {
				Log.e("HttpRetriever", "GET " + url, e);
			}
			return null;
		}
	}
}
