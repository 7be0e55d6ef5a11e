// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model), written for this project:
// a marker that GoogleMap.addMarker put on the map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng mPosition;

	public Marker(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
