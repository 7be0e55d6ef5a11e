// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model), written for this project:
// a marker image, kept as the drawable resource it comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** The drawable that the map's marker views show (stand-in only). */
	public int getResourceId() {
		return mResourceId;
	}
}
