// Stand-in for android-async-http (com.loopj.android.http), written for this project: the callbacks
// of one request made through AsyncHttpClient. Every method does nothing unless overridden.
package com.loopj.android.http;

import android.os.Bundle;

public class AsyncHttpResponseHandler {

	/** A 2xx answer: its body and its headers (name to value). */
	public void onSuccess(String content, Bundle headers) {
	}

	/** Another status (error names it, content is the body) or an I/O error (content null). */
	public void onFailure(Throwable error, String content) {
	}

	/** A 304 answer. */
	public void onNotModified() {
	}
}
