// Stand-in for android-async-http (com.loopj.android.http), written for this project: runs each request
// over HttpURLConnection on a small pool of background threads, sends the client's headers and calls
// the AsyncHttpResponseHandler back on the main Looper.
package com.loopj.android.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;

public class AsyncHttpClient {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncHttpClient");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	/** Sent with every later request; replaces a header of the same name. */
	public void addHeader(String header, String value) {
		synchronized (mHeaders) {
			mHeaders.put(header, value);
		}
	}

	public void get(String url, AsyncHttpResponseHandler handler) {
		send("GET", url, null, null, handler);
	}

	/** A POST without a body. */
	public void post(String url, AsyncHttpResponseHandler handler) {
		send("POST", url, null, null, handler);
	}

	/** A POST of entity; Content-Type is contentType, or the entity's own when contentType is null. */
	public void post(Context context, String url, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler handler) {
		// The context is not used here, whereas the library keeps each request under its context
		// so that cancelRequests can later cancel every request made for that context.
		if (contentType == null && entity.getContentType() != null) {
			contentType = entity.getContentType().getValue();
		}
		send("POST", url, entity, contentType, handler);
	}

	private void send(final String method, final String url, final HttpEntity entity,
			final String contentType, final AsyncHttpResponseHandler handler) {
		final Map<String, String> headers;
		synchronized (mHeaders) {
			headers = new LinkedHashMap<String, String>(mHeaders);
		}
		// Callbacks always run on the main Looper in this stub; the library posts them to the
		// Looper of the thread that created the response handler, which need not be the main
		// thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					if (contentType != null) {
						connection.setRequestProperty("Content-Type", contentType);
					}
					if ("POST".equals(method)) {
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						if (entity != null) {
							entity.writeTo(out);
						}
						out.close();
					}
					int status = connection.getResponseCode();
					InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					String body = in == null ? null : read(in);
					Bundle responseHeaders = new Bundle();
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						if (header.getKey() != null) {
							responseHeaders.putString(header.getKey(), TextUtils.join(", ", header.getValue()));
						}
					}
					connection.disconnect();
					deliver(mainHandler, handler, status, body, responseHeaders, null);
				} catch (IOException e) {
					deliver(mainHandler, handler, 0, null, null, e);
				}
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static void deliver(Handler mainHandler, final AsyncHttpResponseHandler handler, final int status,
			final String body, final Bundle headers, final IOException error) {
		if (handler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					handler.onFailure(error, null);
				} else if (status >= 200 && status < 300) {
					handler.onSuccess(body, headers);
				} else if (status == 304) {
					handler.onNotModified();
				} else {
					handler.onFailure(new Exception("HTTP " + status), body);
				}
			}
		});
	}
}
