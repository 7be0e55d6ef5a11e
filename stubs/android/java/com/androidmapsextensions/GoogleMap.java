// Stand-in for Android Maps Extensions (com.androidmapsextensions), written for this project:
// the extended map over the Google Maps stand-in. It keeps markers with their data, groups the markers
// that fall in one clusterSize px cell at the current zoom into a cluster marker when clustering is set,
// runs the marker click listener on a marker's click and, unless that returns true, shows the adapter's
// info window above the marker; a click on the window runs the info window click listener.
package com.androidmapsextensions;

import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap extends com.google.android.gms.maps.GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private ClusteringSettings mClustering;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private Marker mInfoWindowMarker;
	private View mInfoWindow;

	GoogleMap() {
	}

	/** The stand-in has no location layer to show. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
		setOnCameraChangeListener(listener == null ? null
				: new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {
						listener.onCameraChange(position);
					}
				});
	}

	/** Moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setClustering(ClusteringSettings clusteringSettings) {
		mClustering = clusteringSettings;
		refresh();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options.mPosition, options.mIcon, options.mData, null);
		mMarkers.add(marker);
		refresh();
		return marker;
	}

	@Override
	public void clear() {
		mMarkers.clear();
		mInfoWindowMarker = null;
		mInfoWindow = null;
		super.clear();
	}

	public Marker getMarkerShowingInfoWindow() {
		return mInfoWindowMarker;
	}

	/** Asks the adapter for the marker's window (getInfoWindow, else getInfoContents in a white frame). */
	void showInfoWindow(final Marker marker) {
		mInfoWindowMarker = null;
		mInfoWindow = null;
		View window = null;
		if (mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoWindow(marker);
			View contents = window == null ? mInfoWindowAdapter.getInfoContents(marker) : null;
			if (contents != null) {
				if (contents.getParent() != null) {
					((ViewGroup) contents.getParent()).removeView(contents);
				}
				FrameLayout frame = new FrameLayout(contents.getContext());
				frame.setBackgroundColor(Color.WHITE);
				int padding = Math.round(8 * contents.getResources().getDisplayMetrics().density);
				frame.setPadding(padding, padding, padding, padding);
				frame.addView(contents);
				window = frame;
			}
		}
		if (window != null) {
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInfoWindowClickListener != null) {
						mInfoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			mInfoWindowMarker = marker;
			mInfoWindow = window;
		}
		refresh();
	}

	void hideInfoWindow() {
		mInfoWindowMarker = null;
		mInfoWindow = null;
		refresh();
	}

	@Override
	protected void drawMarkers(FrameLayout view) {
		DefaultClusterOptionsProvider provider = mClustering != null && mClustering.mProvider != null
				? mClustering.mProvider : new DefaultClusterOptionsProvider(view.getResources());
		for (final Marker marker : markersToDraw()) {
			View pin = marker.isCluster()
					? provider.createClusterView(view.getContext(), marker.getMarkers().size())
					: pinView(view.getContext(), marker.mIcon);
			pin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This stub only shows the info window when the listener returns false; Google
					// Maps also moves the camera to the marker then.
					if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
						marker.showInfoWindow();
					}
				}
			});
			placePin(pin, marker.getPosition());
		}
		if (mInfoWindowMarker != null) {
			placeWindow(mInfoWindow, mInfoWindowMarker.getPosition());
		}
	}

	/** The markers, or with clustering on, one cluster marker for each cell that holds several. */
	private List<Marker> markersToDraw() {
		if (mClustering == null || !mClustering.mEnabled) {
			return mMarkers;
		}
		Projection projection = getProjection();
		// Cells are counted from the world's top left corner, so they stay put while the camera pans.
		Point origin = projection.toScreenLocation(new LatLng(85.0511, -180));
		Map<String, List<Marker>> cells = new LinkedHashMap<String, List<Marker>>();
		for (Marker marker : mMarkers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			String cell = Math.floor((point.x - origin.x) / mClustering.mClusterSize) + ","
					+ Math.floor((point.y - origin.y) / mClustering.mClusterSize);
			if (!cells.containsKey(cell)) {
				cells.put(cell, new ArrayList<Marker>());
			}
			cells.get(cell).add(marker);
		}
		List<Marker> result = new ArrayList<Marker>();
		for (List<Marker> group : cells.values()) {
			if (group.size() == 1) {
				result.add(group.get(0));
				continue;
			}
			double latitude = 0;
			double longitude = 0;
			for (Marker marker : group) {
				latitude += marker.getPosition().latitude;
				longitude += marker.getPosition().longitude;
			}
			result.add(new Marker(this, new LatLng(latitude / group.size(), longitude / group.size()), null,
					null, group));
		}
		return result;
	}
}
