// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model), written for this project:
// the part of the map that the view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	/**
	 * Only latLngBounds; the real one also holds four corner points.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
