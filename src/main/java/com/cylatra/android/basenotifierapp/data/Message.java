/*
 * Converts among three forms. Gson fills the fields by name from JSON; the Cursor constructor and
 * getValues map them to and from the messages table; writeToParcel and the private Parcel
 * constructor carry them between screens. In the table, sponsor and subscriber are flattened into
 * columns and images becomes a JSON string. getSponsor and getSubscriber create empty objects on
 * demand, so storing or parcelling never meets a null sponsor or subscriber.
 */
package com.cylatra.android.basenotifierapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylatra.android.basenotifierapp.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A publisher message: parsed by Gson from /api/notifications, stored as a row of the messages
 * table and passed between screens as a Parcelable. is_read is local only.
 */
public class Message implements Parcelable {
	/**
	 * The server's id, stored in COL_SERVER_ID rather than the local _id.
	 */
	private long id;
	private String title;
	private String text;
	private String display_image;
	private ArrayList<Image> images;
	/**
	 * Kept as the server's text; getDuration parses it on each call.
	 */
	private String updated_at;
	private Sponsor sponsor;
	private Subscriber subscriber;
	private boolean is_read;

	public static final Creator<Message> CREATOR = new Creator<Message>() {

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}
	};

	public Message() {}

	/**
	 * Reads the row the cursor is positioned on. A null images column gives a null list, since
	 * Gson returns null for null input.
	 */
	public Message(Cursor cur) {
		id = cur.getLong(cur.getColumnIndex(DatabaseHelper.COL_SERVER_ID));
		title = string(cur, DatabaseHelper.COL_TITLE);
		text = string(cur, DatabaseHelper.COL_TEXT);
		display_image = string(cur, DatabaseHelper.COL_DISPLAY_IMAGE);
		images = new Gson().fromJson(string(cur, DatabaseHelper.COL_IMAGES), new TypeToken<ArrayList<Image>>() {
		}.getType());
		updated_at = string(cur, DatabaseHelper.COL_UPDATED_DATE);
		// getValues stores this as 1 or 0.
		is_read = cur.getInt(cur.getColumnIndex(DatabaseHelper.COL_IS_READ)) == 1;
		// Rebuilt even when all three columns are null, so a loaded message always has a sponsor
		// object.
		sponsor = new Sponsor(string(cur, DatabaseHelper.COL_SPONSOR_IMAGE_SMALL), string(cur, DatabaseHelper.COL_SPONSOR_IMAGE_LARGE),
				string(cur, DatabaseHelper.COL_SPONSOR_ACTION_URL));
		String thumb = string(cur, DatabaseHelper.COL_SUBSCRIBER_THUMB_IMAGE);
		String main = string(cur, DatabaseHelper.COL_SUBSCRIBER_MAIN_IMAGE);
		// The subscriber image is null only when both image columns are null; getValues writes
		// neither column when the image is absent.
		subscriber = new Subscriber(cur.getLong(cur.getColumnIndex(DatabaseHelper.COL_SUBSCRIBER_ID)), string(cur, DatabaseHelper.COL_SUBSCRIBER_NAME),
				string(cur, DatabaseHelper.COL_SUBSCRIBER_CITY), thumb == null && main == null ? null : new Image(thumb, main));
	}

	/**
	 * Must read in exactly the order writeToParcel writes, because a mismatch shifts every later
	 * field.
	 */
	private Message(Parcel in) {
		id = in.readLong();
		title = in.readString();
		text = in.readString();
		display_image = in.readString();
		images = in.createTypedArrayList(Image.CREATOR);
		updated_at = in.readString();
		is_read = in.readInt() == 1;
		// Arguments are evaluated left to right, giving small image, large image, then action URL,
		// as written.
		sponsor = new Sponsor(in.readString(), in.readString(), in.readString());
		// Left-to-right evaluation reads id, name and city before the image, matching the write
		// order.
		subscriber = new Subscriber(in.readLong(), in.readString(), in.readString(), (Image) in.readParcelable(Image.class.getClassLoader()));
	}

	private static String string(Cursor cur, String column) {
		return cur.getString(cur.getColumnIndex(column));
	}

	/**
	 * The columns of the messages table; the image list is stored as its JSON text.
	 */
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COL_SERVER_ID, id);
		cv.put(DatabaseHelper.COL_TITLE, title);
		cv.put(DatabaseHelper.COL_TEXT, text);
		// A null list is written as the JSON text null, which the Cursor constructor reads back as
		// null.
		cv.put(DatabaseHelper.COL_IMAGES, new Gson().toJson(images));
		cv.put(DatabaseHelper.COL_DISPLAY_IMAGE, display_image);
		cv.put(DatabaseHelper.COL_IS_READ, is_read ? 1 : 0);
		cv.put(DatabaseHelper.COL_UPDATED_DATE, updated_at);
		// Goes through getSponsor rather than the field, so a message parsed without a sponsor
		// stores null columns instead of failing.
		cv.put(DatabaseHelper.COL_SPONSOR_IMAGE_SMALL, getSponsor().getSmall_image());
		cv.put(DatabaseHelper.COL_SPONSOR_IMAGE_LARGE, getSponsor().getLarge_image());
		cv.put(DatabaseHelper.COL_SPONSOR_ACTION_URL, getSponsor().getAction_url());
		Subscriber sub = getSubscriber();
		cv.put(DatabaseHelper.COL_SUBSCRIBER_ID, sub.getId());
		cv.put(DatabaseHelper.COL_SUBSCRIBER_NAME, sub.getName());
		cv.put(DatabaseHelper.COL_SUBSCRIBER_CITY, sub.getCity());
		// Without an image, both image columns are left out of the values.
		if (sub.getImage() != null) {
			cv.put(DatabaseHelper.COL_SUBSCRIBER_MAIN_IMAGE, sub.getImage().getMain());
			cv.put(DatabaseHelper.COL_SUBSCRIBER_THUMB_IMAGE, sub.getImage().getThumb());
		}
		return cv;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getDisplayImage() {
		return display_image;
	}

	public ArrayList<Image> getImages() {
		return images;
	}

	public String getUpdatedAt() {
		return updated_at;
	}

	public boolean isRead() {
		return is_read;
	}

	/**
	 * Creates an empty sponsor once and keeps it, so later calls return the same object.
	 */
	public Sponsor getSponsor() {
		if (sponsor == null) {
			sponsor = new Sponsor();
		}
		return sponsor;
	}

	public Subscriber getSubscriber() {
		if (subscriber == null) {
			subscriber = new Subscriber();
		}
		return subscriber;
	}

	/**
	 * How long ago the message was updated, e.g. "3 hours ago"; "" when updated_at is missing or
	 * not in the server's format.
	 */
	public String getDuration() {
		try {
			// Locale.US keeps parsing independent of the device language; a null updated_at also
			// ends in the catch.
			return AppUtil.getRelativeTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(updated_at));
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(display_image);
		// A null list is written as a marker that createTypedArrayList reads back as null, so
		// images can stay null across the parcel.
		dest.writeTypedList(images);
		dest.writeString(updated_at);
		dest.writeInt(is_read ? 1 : 0);
		dest.writeString(getSponsor().getSmall_image());
		dest.writeString(getSponsor().getLarge_image());
		dest.writeString(getSponsor().getAction_url());
		dest.writeLong(getSubscriber().getId());
		dest.writeString(getSubscriber().getName());
		dest.writeString(getSubscriber().getCity());
		// A null image is written as null and comes back null from readParcelable.
		dest.writeParcelable(getSubscriber().getImage(), flags);
	}
}
