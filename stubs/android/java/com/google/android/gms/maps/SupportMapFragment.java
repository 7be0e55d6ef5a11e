// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), written for this project:
// the fragment that shows a GoogleMap; its view is the map's view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	/**
	 * Never null here, unlike the real getMap, which can return null.
	 */
	public final GoogleMap getMap() {
		if (mMap == null) {
			mMap = createMap();
		}
		return mMap;
	}

	/** The map this fragment shows (the Maps Extensions fragment makes its own kind). */
	protected GoogleMap createMap() {
		return new GoogleMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().createView(inflater.getContext());
	}
}
