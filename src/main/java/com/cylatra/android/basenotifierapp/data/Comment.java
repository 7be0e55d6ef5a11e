package com.cylatra.android.basenotifierapp.data;

import com.cylatra.android.basenotifierapp.util.AppUtil;

import java.util.Date;

/**
 * A comment on a message or a review of a place; created_at is parsed by the caller's Gson date
 * format.
 */
public class Comment {
	private String name;
	private String text;
	/**
	 * Gson fills the fields by name, so these names must match the JSON keys.
	 */
	private Date created_at;
	private long sub_id;
	private Image image;

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return image;
	}

	public long getSubscriberId() {
		return sub_id;
	}

	/**
	 * For example "2 days ago". See AppUtil.getRelativeTime.
	 */
	public String getDuration() {
		return AppUtil.getRelativeTime(created_at);
	}
}
