package com.cylatra.android.basenotifierapp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cylatra.android.basenotifierapp.Constants;

/**
 * Keeps the device position in the preferences under "lat" and "lng" (as strings), which the map
 * screens read.
 */
public class MyLocation {

	private Context mContext;
	private LocationListener mListener;

	public MyLocation(Context context, LocationListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * Stores the last known position and asks for updates from the enabled providers (GPS wins
	 * over network); returns false when no provider is enabled.
	 */
	public boolean getLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		LocationListener updates = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// The position is saved before the listener is told, so a listener that reads the
				// preferences sees the new values.
				save(location);
				if (mListener != null) {
					mListener.onLocationChanged(location);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		boolean enabled = false;
		// Network first, GPS second: when both have a last known position, GPS's is saved last and
		// stays in the preferences.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (lm.isProviderEnabled(provider)) {
				enabled = true;
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					save(last);
				}
				// At most one update a minute (60000 ms) and only after 10 m of movement; both
				// providers share one listener, so each fix from either one overwrites lat and
				// lng.
				lm.requestLocationUpdates(provider, 60000, 10, updates);
			}
		}
		// True once any provider is enabled, even if neither had a last known position to save.
		return enabled;
	}

	private void save(Location location) {
		// Stored as String.valueOf text, such as "18.52", so readers must parse it back to a
		// number.
		SharedPreferencesUtil.putSharedPreferencesString(mContext, Constants.LAT, String.valueOf(location.getLatitude()));
		SharedPreferencesUtil.putSharedPreferencesString(mContext, Constants.LNG, String.valueOf(location.getLongitude()));
	}
}
