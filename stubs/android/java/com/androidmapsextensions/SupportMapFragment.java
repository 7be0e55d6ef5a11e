// Stand-in for Android Maps Extensions (com.androidmapsextensions), written for this project:
// the map fragment whose map is the extended GoogleMap.
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

	public GoogleMap getExtendedMap() {
		return (GoogleMap) getMap();
	}

	@Override
	protected com.google.android.gms.maps.GoogleMap createMap() {
		return new GoogleMap();
	}
}
