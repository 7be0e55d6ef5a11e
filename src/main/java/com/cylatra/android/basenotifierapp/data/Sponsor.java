package com.cylatra.android.basenotifierapp.data;

/**
 * The sponsor shown with a message: a small image, an optional large one and an optional link.
 */
public class Sponsor {
	/**
	 * The underscore names match the JSON keys Gson fills by field name, and the getters keep
	 * them.
	 */
	private String small_image;
	private String large_image;
	private String action_url;

	/**
	 * An empty sponsor with all three values null, used when a message came without one.
	 */
	public Sponsor() {}

	public Sponsor(String small_image, String large_image, String action_url) {
		this.small_image = small_image;
		this.large_image = large_image;
		this.action_url = action_url;
	}

	public String getSmall_image() {
		return small_image;
	}

	public String getLarge_image() {
		return large_image;
	}

	public String getAction_url() {
		return action_url;
	}
}
