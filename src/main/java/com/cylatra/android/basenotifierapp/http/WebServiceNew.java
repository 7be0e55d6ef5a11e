/*
 * Both send methods check connectivity first and build the full URL from the base URL and the
 * path. They then hand the call to the shared client, wrapping the caller's handler in an
 * AsyncHttpResponseHandler. The wrapper forwards success and failure unchanged and logs failures
 * in debug builds. For a plain request the Bundle is encoded once into a query string, used as the
 * URL query for get or as the body for post.
 */
package com.cylatra.android.basenotifierapp.http;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cylatra.android.basenotifierapp.NotifyMeHttpClient;
import com.cylatra.android.basenotifierapp.Preferences;
import com.cylatra.android.basenotifierapp.R;
import com.cylatra.android.basenotifierapp.util.AppUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Calls the server's API through the shared client, which sends X-AUTH-KEY. Without a connection
 * the handler fails at once with the no_connection string.
 */
public class WebServiceNew {

	private static final String TAG = "WebServiceNew";

	public static abstract class ResponseHandler {
		public abstract void onSuccess(String response);

		public abstract void onFailure(Throwable e, String content);
	}

	/**
	 * method "get" sends params as the query string, "post" as a form body.
	 */
	public static void sendRequest(Context context, String method, String path, Bundle params, ResponseHandler handler) {
		// When offline, onFailure runs synchronously with a null Throwable, before this method
		// returns.
		if (isOffline(context, handler)) {
			return;
		}
		String url = HttpUtils.stagingOrProdURL(false) + path;
		String query = HttpUtils.getUri(url, "", -1, params, false).getEncodedQuery();
		if (Preferences.DEBUG) {
			Log.d(TAG, method + " " + url + " " + query);
		}
		if ("post".equals(method)) {
			try {
				// An empty body is sent when there are no params.
				NotifyMeHttpClient.getInstance(context).post(context, url, new StringEntity(query == null ? "" : query),
						"application/x-www-form-urlencoded", wrap(handler));
			} catch (UnsupportedEncodingException e) {
				// content is null here, unlike on the network failure path.
				handler.onFailure(e, null);
			}
		} else {
			// Any method string other than "post", not only "get", takes this branch.
			NotifyMeHttpClient.getInstance(context).get(query == null ? url : url + "?" + query, wrap(handler));
		}
	}

	public static void sendMultiPartRequest(Context context, String method, String path, ResponseHandler handler, MultipartEntity entity) {
		if (isOffline(context, handler)) {
			return;
		}
		// No content type is passed, which leaves it to the multipart entity.
		NotifyMeHttpClient.getInstance(context).post(context, HttpUtils.stagingOrProdURL(false) + path, entity, null, wrap(handler));
	}

	private static boolean isOffline(Context context, ResponseHandler handler) {
		if (AppUtil.isConnected(context)) {
			return false;
		}
		handler.onFailure(null, context.getString(R.string.no_connection));
		return true;
	}

	private static AsyncHttpResponseHandler wrap(final ResponseHandler handler) {
		return new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content, Bundle headers) {
				handler.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (Preferences.DEBUG) {
					Log.d(TAG, "failed: " + content, error);
				}
				handler.onFailure(error, content);
			}
		};
	}
}
