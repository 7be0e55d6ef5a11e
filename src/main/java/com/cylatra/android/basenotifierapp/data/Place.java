/*
 * Jackson fills the fields directly and ignores unknown keys, while the Parcelable pair carries a
 * place between screens. The Parcel constructor and writeToParcel must keep the same field order.
 * Images travel inside the parcel as a typed list of Image objects.
 */
package com.cylatra.android.basenotifierapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * A place from /api/places; lat and lng come as strings.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class Place implements Parcelable {
	private int id;
	private String name;
	private String description;
	private String contact;
	private String address;
	/**
	 * Kept as text, so callers parse lat and lng before using them as numbers.
	 */
	private String lat;
	private String lng;
	private String creator;
	private ArrayList<Image> image;

	public static final Creator<Place> CREATOR = new Creator<Place>() {

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}

		@Override
		public Place createFromParcel(Parcel source) {
			return new Place(source);
		}
	};

	/**
	 * Jackson needs this to create the object before setting its fields.
	 */
	public Place() {}

	/**
	 * Reads in exactly the order writeToParcel writes; a mismatch shifts every later field.
	 */
	public Place(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		contact = in.readString();
		address = in.readString();
		lat = in.readString();
		lng = in.readString();
		creator = in.readString();
		// A null list written by writeTypedList comes back null here.
		image = in.createTypedArrayList(Image.CREATOR);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getContact() {
		return contact;
	}

	public String getAddress() {
		return address;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getCreator() {
		return creator;
	}

	public ArrayList<Image> getImage() {
		return image;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(contact);
		dest.writeString(address);
		dest.writeString(lat);
		dest.writeString(lng);
		dest.writeString(creator);
		dest.writeTypedList(image);
	}
}
