/*
 * Holds the text fields of the about details and maps each one to a publisher table column. The
 * Cursor constructor reads the current row, and getValues produces the values to store.
 */
package com.cylatra.android.basenotifierapp.data;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The publisher's "about" details from /api/about, cached as one row of the publisher table.
 */
public class Publisher {
	private String name;
	private String address;
	private String phone;
	private String website;
	private String email;
	private String desc;

	public Publisher() {}

	/**
	 * The cursor must be on a row; each column is read as a string, null where the column is null.
	 */
	public Publisher(Cursor cur) {
		name = cur.getString(cur.getColumnIndex(DatabaseHelper.COL_NAME));
		address = cur.getString(cur.getColumnIndex(DatabaseHelper.COL_ADDRESS));
		phone = cur.getString(cur.getColumnIndex(DatabaseHelper.COL_PHONE));
		website = cur.getString(cur.getColumnIndex(DatabaseHelper.COL_WEBSITE));
		email = cur.getString(cur.getColumnIndex(DatabaseHelper.COL_EMAIL));
		desc = cur.getString(cur.getColumnIndex(DatabaseHelper.COL_DESC));
	}

	/**
	 * Carries no id column, so the caller's insert or update decides which row these values go to.
	 */
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COL_NAME, name);
		cv.put(DatabaseHelper.COL_ADDRESS, address);
		cv.put(DatabaseHelper.COL_PHONE, phone);
		cv.put(DatabaseHelper.COL_WEBSITE, website);
		cv.put(DatabaseHelper.COL_EMAIL, email);
		cv.put(DatabaseHelper.COL_DESC, desc);
		return cv;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}

	public String getEmail() {
		return email;
	}

	public String getDesc() {
		return desc;
	}
}
