package com.cylatra.android.basenotifierapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An uploaded image: paths such as "/uploads/x.png" that callers prefix with the base URL. Read by
 * Gson (messages, comments) and by Jackson (places), both through the fields.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class Image implements Parcelable {
	private String thumb;
	private String main;

	public static final Creator<Image> CREATOR = new Creator<Image>() {

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}

		@Override
		public Image createFromParcel(Parcel source) {
			// Reads thumb and then main, the order writeToParcel writes them. The two must change
			// together.
			return new Image(source.readString(), source.readString());
		}
	};

	/**
	 * Gson and Jackson build the object through this constructor and then set the fields.
	 */
	public Image() {}

	public Image(String thumb, String main) {
		this.thumb = thumb;
		this.main = main;
	}

	public String getThumb() {
		return thumb;
	}

	public String getMain() {
		return main;
	}

	/**
	 * The image the full-screen pager shows: the main one.
	 */
	public String getUrl() {
		return main;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format that createFromParcel reads back.
		dest.writeString(thumb);
		dest.writeString(main);
	}
}
