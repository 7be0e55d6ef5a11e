// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), written for this project:
// the map's gesture and control settings. The stand-in draws no zoom controls and takes no gestures, so
// the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;
	private boolean mScrollGesturesEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
	}
}
