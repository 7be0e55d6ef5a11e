// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), written for this project:
// a plain map renderer. It keeps the camera, the markers and the camera change listener, and draws each
// marker that falls inside its view (a light empty plane) as a small image placed by the projection.
// A camera move calls the listener at once; so does the view's first layout, as a loading map does.
// The Maps Extensions stand-in builds on this class.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	static final float MAX_ZOOM = 21;
	/** The view size used before the map view has been laid out. */
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 480;
	private static final int PIN_DP = 32;

	private final UiSettings mUiSettings = new UiSettings();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mCameraChangeListener;
	private FrameLayout mView;
	private boolean mLoaded;

	protected GoogleMap() {
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void clear() {
		mMarkers.clear();
		refresh();
	}

	public final Marker addMarker(MarkerOptions options) {
		mMarkers.add(options);
		refresh();
		return new Marker();
	}

	public final void moveCamera(CameraUpdate update) {
		// Before the view is laid out, bounds are fitted to a 320 by 480 px view here; Google Maps
		// throws IllegalStateException for newLatLngBounds then.
		mCamera = update.resolve(width(), height());
		refresh();
		cameraChanged();
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public final CameraPosition getCameraPosition() {
		return mCamera;
	}

	public final float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public final Projection getProjection() {
		return new Projection(mCamera, width(), height());
	}

	/** The map's view, made by the map fragment. */
	View createView(Context context) {
		mView = new FrameLayout(context) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				post(new Runnable() {
					@Override
					public void run() {
						refresh();
						if (!mLoaded) {
							mLoaded = true;
							cameraChanged();
						}
					}
				});
			}
		};
		mView.setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
		return mView;
	}

	private void cameraChanged() {
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
		}
	}

	private int width() {
		return mView != null && mView.getWidth() > 0 ? mView.getWidth() : DEFAULT_WIDTH;
	}

	private int height() {
		return mView != null && mView.getHeight() > 0 ? mView.getHeight() : DEFAULT_HEIGHT;
	}

	/** Draws the markers again, e.g. after the camera or the markers changed. */
	protected final void refresh() {
		if (mView != null) {
			mView.removeAllViews();
			drawMarkers(mView);
		}
	}

	/** Puts a view for each marker on view (with placePin). */
	protected void drawMarkers(FrameLayout view) {
		for (MarkerOptions marker : mMarkers) {
			placePin(pinView(view.getContext(), marker.getIcon()), marker.getPosition());
		}
	}

	/** A marker's view: its image, or a red square when it has none. */
	protected final ImageView pinView(Context context, BitmapDescriptor icon) {
		ImageView pin = new ImageView(context);
		if (icon != null) {
			pin.setImageResource(icon.getResourceId());
		} else {
			pin.setBackgroundColor(Color.RED);
		}
		return pin;
	}

	/** Puts pin (PIN_DP square) on the map with its bottom centre on position, if that is in view. */
	protected final void placePin(View pin, LatLng position) {
		place(pin, position, pinSize(), 0);
	}

	/** Puts window (at its own size) on the map just above the pin at position, if that is in view. */
	protected final void placeWindow(View window, LatLng position) {
		place(window, position, 0, pinSize());
	}

	private int pinSize() {
		return Math.round(PIN_DP * mView.getResources().getDisplayMetrics().density);
	}

	private void place(View child, LatLng position, int size, int lift) {
		Point point = getProjection().toScreenLocation(position);
		if (point.x < 0 || point.y < 0 || point.x > width() || point.y > height()) {
			return;
		}
		int spec = size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		child.measure(spec, spec);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(child.getMeasuredWidth(),
				child.getMeasuredHeight(), Gravity.LEFT | Gravity.TOP);
		params.leftMargin = point.x - child.getMeasuredWidth() / 2;
		params.topMargin = point.y - lift - child.getMeasuredHeight();
		if (child.getParent() != null) {
			((ViewGroup) child.getParent()).removeView(child);
		}
		mView.addView(child, params);
	}
}
