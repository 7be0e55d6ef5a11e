// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), written for this project:
// a camera move: either to a camera position or so that some bounds fit the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition mPosition;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		mPosition = position;
		mBounds = bounds;
		mPadding = padding;
	}

	/**
	 * The camera after the move on a view of width x height px: for bounds, their centre at the largest
	 * zoom (up to the maximum) at which they fit inside the padding.
	 */
	CameraPosition resolve(int width, int height) {
		if (mPosition != null) {
			return mPosition;
		}
		double west = Projection.worldX(mBounds.southwest.longitude);
		double east = Projection.worldX(mBounds.northeast.longitude);
		double north = Projection.worldY(mBounds.northeast.latitude);
		double south = Projection.worldY(mBounds.southwest.latitude);
		double scale = Math.min(Math.max(1, width - 2 * mPadding) / (east - west),
				Math.max(1, height - 2 * mPadding) / (south - north));
		double zoom = Math.log(scale / Projection.TILE_SIZE) / Math.log(2);
		zoom = Math.max(0, Math.min(GoogleMap.MAX_ZOOM, zoom));
		return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2), (float) zoom);
	}
}
