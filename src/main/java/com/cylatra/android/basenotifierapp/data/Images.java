/*
 * Models one image record with a processing string, four URL sizes, a local Uri and a dirty flag,
 * readable by Jackson and passable between Android components as a Parcelable. writeToParcel and
 * readFromParcel must keep the same field order, because a Parcel is read back by position. The
 * URL getters return trimmed values, while equals, hashCode and toString use the stored ones.
 */
package com.cylatra.android.basenotifierapp.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Makes Jackson detect the private fields themselves, so JSON properties named like the fields,
 * such as thumb_url, can bind to them.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class Images implements Parcelable {
	private int id;
	private String processing;
	private String thumb_url;
	private String medium_url;
	private String cover_url;
	private String large_url;
	private Uri uri;
	private boolean dirty;
	/**
	 * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
	 * which reads the fields in write order.
	 */
	public static final Creator<Images> CREATOR = new Creator<Images>() {
		
		@Override
		public Images[] newArray(int size) {
			return new Images[size];
		}
		
		@Override
		public Images createFromParcel(Parcel source) {
			return new Images(source);
		}
	};
	/**
	 * Leaves every field at its default and gives Jackson a no-argument way to instantiate before
	 * filling fields.
	 */
	public Images(){}
	public Images (Parcel in) {
		readFromParcel(in);
	}
	
	public Images(int id, String processing, String thumb_url,
			String medium_url, String cover_url, String large_url, Uri uri,
			boolean dirty) {
		this.id = id;
		this.processing = processing;
		this.thumb_url = thumb_url;
		this.medium_url = medium_url;
		this.cover_url = cover_url;
		this.large_url = large_url;
		this.uri = uri;
		this.dirty = dirty;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getProcessing() {
		return processing;
	}
	public void setProcessing(String processing) {
		this.processing = processing;
	}
	public String getThumbUrl() {
		// Trims surrounding whitespace on read and keeps null as null; the stored value is left as
		// is, so " a.jpg " reads back as "a.jpg".
		return (thumb_url!=null)? thumb_url.trim(): thumb_url;
	}
	public void setThumbUrl(String thumb_url) {
		this.thumb_url = thumb_url;
	}
	public String getMediumUrl() {
		return (medium_url!=null)? medium_url.trim(): medium_url;
	}
	public void setMediumUrl(String medium_url) {
		this.medium_url = medium_url;
	}
	public String getCoverUrl() {
		return (cover_url!=null)? cover_url.trim(): cover_url;
	}
	public void setCoverUrl(String cover_url) {
		this.cover_url = cover_url;
	}
	
	
	public String getLargeUrl() {
		return (large_url!=null)? large_url.trim(): large_url;
	}
	public void setLargeUrl(String large_url) {
		this.large_url = large_url;
	}
	public Uri getUri() {
		return uri;
	}
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	@Override
	public String toString() {
		return "Images [id=" + id + ", processing=" + processing
				+ ", thumb_url=" + thumb_url + ", medium_url=" + medium_url
				+ ", cover_url=" + cover_url + ", large_url=" + large_url
				+ ", uri=" + uri + ", dirty=" + dirty + "]";
	}
	
	
	/**
	 * Uses the raw stored URLs, not the trimmed getter values, so two objects differing only in
	 * surrounding spaces are unequal.
	 */
	@Override
	public int hashCode() {
		// Standard 31-based accumulation over the same eight fields that equals compares. 1231 and
		// 1237 are the values Boolean.hashCode gives for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cover_url == null) ? 0 : cover_url.hashCode());
		result = prime * result + (dirty ? 1231 : 1237);
		result = prime * result + id;
		result = prime * result
				+ ((large_url == null) ? 0 : large_url.hashCode());
		result = prime * result
				+ ((medium_url == null) ? 0 : medium_url.hashCode());
		result = prime * result
				+ ((processing == null) ? 0 : processing.hashCode());
		result = prime * result
				+ ((thumb_url == null) ? 0 : thumb_url.hashCode());
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Compares exact classes through getClass, so a subclass instance never equals an Images,
		// and checks the same fields as hashCode, which keeps the two consistent.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Images other = (Images) obj;
		if (cover_url == null) {
			if (other.cover_url != null)
				return false;
		} else if (!cover_url.equals(other.cover_url))
			return false;
		if (dirty != other.dirty)
			return false;
		if (id != other.id)
			return false;
		if (large_url == null) {
			if (other.large_url != null)
				return false;
		} else if (!large_url.equals(other.large_url))
			return false;
		if (medium_url == null) {
			if (other.medium_url != null)
				return false;
		} else if (!medium_url.equals(other.medium_url))
			return false;
		if (processing == null) {
			if (other.processing != null)
				return false;
		} else if (!processing.equals(other.processing))
			return false;
		if (thumb_url == null) {
			if (other.thumb_url != null)
				return false;
		} else if (!thumb_url.equals(other.thumb_url))
			return false;
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		return true;
	}
	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}
	/**
	 * Reads in exactly the order writeToParcel writes. Swapping two string reads would silently
	 * put one URL's value into another field.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readInt();
		processing = in.readString();
		thumb_url = in.readString();
		medium_url = in.readString();
		cover_url = in.readString();
		large_url = in.readString();
		// dirty travels as an int written as 1 for true, so any other value reads back as false.
		dirty = in.readInt()==1;
		// Uses Uri's class loader to recreate the Uri; a null written by writeParcelable reads
		// back as null.
		uri = in.readParcelable(Uri.class.getClassLoader());
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(processing);
		dest.writeString(thumb_url);
		dest.writeString(medium_url);
		dest.writeString(cover_url);
		dest.writeString(large_url);
		dest.writeInt(dirty?1:0);
		dest.writeParcelable(uri, flags);
		
	}
	
}
