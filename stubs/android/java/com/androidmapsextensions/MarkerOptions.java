// Stand-in for Android Maps Extensions (com.androidmapsextensions), written for this project:
// what a marker looks like, where it stands and the object it carries.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

	LatLng mPosition;
	BitmapDescriptor mIcon;
	Object mData;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions data(Object data) {
		mData = data;
		return this;
	}
}
