// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), written for this project:
// maps positions to the map view's pixels and back for one camera, web-mercator style: the world is
// TILE_SIZE px wide at zoom 0 and doubles with each zoom level; the camera target is the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	static final double TILE_SIZE = 256;

	private final double mScale;
	private final double mCenterX;
	private final double mCenterY;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mScale = TILE_SIZE * Math.pow(2, camera.zoom);
		mCenterX = worldX(camera.target.longitude) * mScale;
		mCenterY = worldY(camera.target.latitude) * mScale;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng position) {
		return new Point((int) Math.round(worldX(position.longitude) * mScale - mCenterX + mWidth / 2.0),
				(int) Math.round(worldY(position.latitude) * mScale - mCenterY + mHeight / 2.0));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreen(0, mHeight), fromScreen(mWidth, 0)));
	}

	/**
	 * Private here; the real Projection offers this publicly as fromScreenLocation(Point).
	 */
	private LatLng fromScreen(double x, double y) {
		return fromWorld((x - mWidth / 2.0 + mCenterX) / mScale, (y - mHeight / 2.0 + mCenterY) / mScale);
	}

	/** Longitude to a share of the world's width (0 at -180, 1 at 180). */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to a share of the world's height (0 at the top, 1 at the bottom). */
	static double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng fromWorld(double x, double y) {
		double longitude = Math.max(-180, Math.min(180, x * 360 - 180));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), longitude);
	}
}
