// Stand-in for Android Maps Extensions (com.androidmapsextensions), written for this project:
// a marker on the extended map, or a cluster of markers that the map groups at the current zoom.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {

	private final GoogleMap mMap;
	private final LatLng mPosition;
	final BitmapDescriptor mIcon;
	private final Object mData;
	private final List<Marker> mMarkers;

	/** markers is null for a plain marker, else the markers of this cluster. */
	Marker(GoogleMap map, LatLng position, BitmapDescriptor icon, Object data, List<Marker> markers) {
		mMap = map;
		mPosition = position;
		mIcon = icon;
		mData = data;
		mMarkers = markers;
	}

	public boolean isCluster() {
		return mMarkers != null;
	}

	/** The markers of a cluster (null for a plain marker). */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public Object getData() {
		return mData;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			mMap.hideInfoWindow();
		}
	}

	public boolean isInfoWindowShown() {
		return mMap.getMarkerShowingInfoWindow() == this;
	}
}
