package com.cylatra.android.basenotifierapp.data;

/**
 * The key returned by login and register, sent back as X-AUTH-KEY.
 */
public class UserAuthToken {
	/**
	 * Filled by Gson from the "api_key" key of the login or register reply.
	 */
	private String api_key;

	public String getApiKey() {
		return api_key;
	}
}
