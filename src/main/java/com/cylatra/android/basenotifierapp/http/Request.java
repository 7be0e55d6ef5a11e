package com.cylatra.android.basenotifierapp.http;

/**
 * Names of request parts.
 */
public class Request {
	/**
	 * Name of the multipart part that carries the profile picture.
	 */
	public static final String PARAM_PROFILE_PIC = "profile_pic";
}
