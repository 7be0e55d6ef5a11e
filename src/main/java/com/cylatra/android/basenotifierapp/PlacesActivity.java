/*
 * Shows places from a web service as clustered markers on a map and lets the user filter them by
 * category. onCreate loads the category list in the background and builds the map. Each camera
 * move is debounced through mRequestHandler, then getPlacesWithBounds asks for places inside the
 * visible region. The request carries the selected category ids and the ids of places already
 * drawn. The response is parsed on a worker thread and turned into markers on the UI thread, which
 * also extends mExcludeIdList and mExcludeIds; showFilteredData clears that shared state together
 * with the markers.
 */
package com.cylatra.android.basenotifierapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.DefaultClusterOptionsProvider;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cylatra.android.basenotifierapp.data.Category;
import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.data.Place;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;
import com.cylatra.android.basenotifierapp.widget.CheckableLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class PlacesActivity extends BaseSlidingFragmentActivity {
	/**
	 * Ids of every place turned into a marker since the last reset, so later requests can ask the
	 * server to skip them.
	 */
	private ArrayList<Integer> mExcludeIdList = new ArrayList<Integer>();
	Marker mSelectedMarker;
	/**
	 * Set just before an info window is reopened after its image finished loading, so
	 * getInfoContents returns mRefreshedInfoView instead of inflating a new view; it is cleared
	 * when used.
	 */
	boolean mISRefreshingInfoWindow = false;
	View mRefreshedInfoView;
	/**
	 * Message code used by the camera debounce handler; onDestroy removes pending messages with
	 * it.
	 */
	private static final int REQUEST_ADDRESS = 100;
	private ImageView mSelectedImageView;
	/**
	 * Null until parseCategories succeeds; the dialog rows write each Category's selected flag,
	 * and getPlacesWithBounds reads it.
	 */
	private ArrayList<Category> mCategoriesList;
	private CategoriesAdapter mCategoriesAdapter;
	/**
	 * Replaced on every showMap call and set to null during a filter reset.
	 */
	private GoogleMap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Title comes from the default preferences and is null when "places_text" is absent.
		String places_text = prefs.getString("places_text", null);
		setTitle(places_text);
		// Categories load asynchronously, so places requests issued before they arrive carry no
		// category filter.
		getCategories();
		showMap();
		findViewById(R.id.btn_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showCategoryDialog();
					}
				});
	}

	private void showCategoryDialog() {
		mCategoriesAdapter = new CategoriesAdapter(PlacesActivity.this,
				mCategoriesList);
		// The adapter was just created, so the dialog depends on mCategoriesList: while it is
		// still null, a connection error is shown instead.
		if (mCategoriesAdapter != null && mCategoriesList != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PlacesActivity.this);
			builder.setTitle("Search Places by Categories");
			// No dialog item listener: each row's own click listener in CategoriesAdapter toggles
			// the Category in place.
			builder.setAdapter(mCategoriesAdapter, null);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							int count = 0;
							for (int i = 0; i < mCategoriesList
									.size(); i++) {
								if (mCategoriesList.get(i)
										.isItemSelected()) {
									count++;
								}
							}
							Log.d("CategoryActivity",
									"****Total categories selected: "
											+ count);

							// The count only reaches the log and showFilteredData.
							showFilteredData(count);

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AppUtil.showErrorDialog(
					"Please Check your internet connection",
					PlacesActivity.this);
		}
	}

	/**
	 * Whatever the count, drops all markers and the exclude state, then rebuilds the map, so the
	 * next request fetches every place in view under the new category selection.
	 */
	protected void showFilteredData(int count) {
		if (count > 0) {

			map.clear();
			map = null;
			mExcludeIdList = null;
			mExcludeIdList = new ArrayList<Integer>();
			// With mExcludeIds null, getPlacesWithBounds sends no exclude_ids.
			mExcludeIds = null;
			showMap();

		} else {
			map.clear();
			map = null;
			mExcludeIdList = null;
			mExcludeIdList = new ArrayList<Integer>();
			mExcludeIds = null;
			
			showMap();
		}

	}

	private void getCategories() {
		// The response is parsed on a new thread rather than on the callback's thread.
		WebServiceNew.sendRequest(PlacesActivity.this, "get",
				"/api/categories", null,
				new WebServiceNew.ResponseHandler() {

					@Override
					public void onSuccess(final String response) {

						new Thread(new Runnable() {

							@Override
							public void run() {
								// On a parse failure mCategoriesList stays null and the error
								// is shown.
								parseCategories(response);

							}
						}).start();

					}

					@Override
					public void onFailure(Throwable e,
							final String content) {
						// mCategoriesList stays null, so opening the filter dialog shows the
						// connection error.
						AppUtil.showDialog(content, PlacesActivity.this);
					}
				});

	}

	/**
	 * The TypeReference gives Jackson the element type, which ArrayList<Category> alone would lose
	 * to erasure. Runs on a worker thread, hence the error dialog is posted to the UI thread.
	 */
	private void parseCategories(final String response) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			mCategoriesList = mapper.readValue(response,
					new TypeReference<ArrayList<Category>>() {
					});

		} catch (Exception e) {
			Log.e("PlacesActivity", "" + e);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AppUtil.showErrorDialog(response, PlacesActivity.this);
				}
			});
		}

	}

	/**
	 * Sends the visible region as four string coordinates, e.g. a northeast corner at 40.8, -73.9
	 * gives ne_lat "40.8" and ne_lng "-73.9".
	 */
	private void getPlacesWithBounds(LatLngBounds bounds) {
		enableSpinner();

		Bundle b = new Bundle();

		b.putString("ne_lat", String.valueOf(bounds.northeast.latitude));
		b.putString("ne_lng", String.valueOf(bounds.northeast.longitude));
		b.putString("sw_lat", String.valueOf(bounds.southwest.latitude));
		b.putString("sw_lng", String.valueOf(bounds.southwest.longitude));

		// The filter is sent only when categories have loaded and at least one is selected;
		// selecting ids 3 and 7 sends categories "[3,7]".
		if (mCategoriesList != null) {
			ArrayList<Integer> categoryIds = new ArrayList<Integer>();

			for (int i = 0; i < mCategoriesList.size(); i++) {
				if (mCategoriesList.get(i).isItemSelected()) {
					categoryIds.add(mCategoriesList.get(i).getId());
				}
			}

			String categories = null;
			if (!categoryIds.isEmpty()) {
				categories = createJsonStr(categoryIds);
			}

			if (categories != null) {
				b.putString("categories", categories);
			}

			Log.d("AddPlaces", "*******categories selected: " + categories);

		}

		if (mExcludeIds != null && mExcludeIds.length() > 0) {
			b.putString("exclude_ids", mExcludeIds);
		}

		WebServiceNew.sendRequest(PlacesActivity.this, "get",
				"/api/places", b, new WebServiceNew.ResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (response != null)
							parsePlacesDetailsInThread(response);

					}

					@Override
					public void onFailure(Throwable e, String content) {

						if (content != null && Preferences.DEBUG) {
							Log.d("OnFailure Response Contents", content);
						}

						// The spinner shown by enableSpinner is hidden before any error dialog.
						disableSpinner();
						if (content != null) {
							AppUtil.showErrorDialog(AppUtil.parseError(content),
									PlacesActivity.this);
						} else {
							AppUtil.showErrorDialog(
									"Some Unknown Error Occurred...Please try again",
									PlacesActivity.this);
						}

					}
				});

	}

	private void parsePlacesDetailsInThread(final String response) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				parsePlacesDetails(response);

			}
		});

		thread.start();
	}

	/**
	 * Place ids are gathered into a local list on the worker thread and merged into the shared
	 * list only on the UI thread.
	 */
	private void parsePlacesDetails(final String response) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			ArrayList<Place> localPlaceList = mapper.readValue(response,
					new TypeReference<ArrayList<Place>>() {
					});

			final ArrayList<Integer> localExcludeIds = new ArrayList<Integer>();
			if (!localPlaceList.isEmpty()) {
				for (int i = 0; i < localPlaceList.size(); i++) {
					localExcludeIds.add(localPlaceList.get(i).getId());
				}
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Added on the UI thread, which also reads and rebuilds this list; the list
					// only grows until showFilteredData replaces it.
					mExcludeIdList.addAll(localExcludeIds);
					disableSpinner();
					// An empty response adds no markers and leaves mExcludeIds unchanged.
					if (!localPlaceList.isEmpty()) {
						if (Preferences.DEBUG) {
							Log.d("PlacesActivity",
									"*******size: " + localPlaceList.size());
						}

						if (!mExcludeIdList.isEmpty()) {
							// The whole accumulated list is serialized again, e.g. after batches
							// with ids 1, 2 and then 5 it becomes "[1,2,5]".
							mExcludeIds = createJsonStr(mExcludeIdList);
						}

						if (Preferences.DEBUG) {
							Log.d("PlacesActivty",
									"************Exclude Ids : " + mExcludeIds);

						}

						addPlacesMarkerToMap(localPlaceList);

					}

				}
			});

		} catch (Exception e) {

			Log.e("PlacesActivity", "" + e);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					disableSpinner();
					// The raw response body is shown as the error text.
					AppUtil.showErrorDialog(response, PlacesActivity.this);
				}
			});
		}

	}

	/**
	 * Each Place is stored as its marker's data, which the info window and click handlers later
	 * read back. Double.valueOf throws NumberFormatException for a non-numeric lat or lng, and
	 * this runs outside parsePlacesDetails' try block.
	 */
	private void addPlacesMarkerToMap(ArrayList<Place> placeList) {

		BitmapDescriptor icon = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_red);

		for (int i = 0; i < placeList.size(); i++) {
			double lat = Double.valueOf(placeList.get(i).getLat());
			double lng = Double.valueOf(placeList.get(i).getLng());
			LatLng lat_lng = new LatLng(lat, lng);
			map.addMarker(new MarkerOptions().position(lat_lng).icon(icon)
					.data(placeList.get(i)));
		}

	}

	/**
	 * Serializes ids as a JSON array, e.g. 3 and 7 give "[3,7]"; returns null if Jackson throws.
	 */
	private String createJsonStr(ArrayList<Integer> ids) {

		ObjectMapper mapper = new ObjectMapper();
		String json = null;
		try {

			if (Preferences.DEBUG) {
				Log.d("PlacesActivity", "json: "
						+ mapper.writeValueAsString(ids));
			}

			json = mapper.writeValueAsString(ids);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;

	}

	/**
	 * Cluster sizes chosen by index in updateClustering; valid indexes are 0 to 4, and showMap
	 * uses index 0, giving 180.
	 */
	private static final double[] CLUSTER_SIZES = new double[] { 180, 160, 144,
			120, 96 };
	/**
	 * JSON form of mExcludeIdList; null means no exclude_ids parameter is sent.
	 */
	private String mExcludeIds;

	private void showMap() {
		// Saved coordinates are stored as strings and default to "0.0" when missing.
		double lat = Double
				.valueOf(SharedPreferencesUtil.getSharedPreferencesString(this,
						"lat", "0.0"));
		double lng = Double
				.valueOf(SharedPreferencesUtil.getSharedPreferencesString(this,
						"lng", "0.0"));
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getExtendedMap();
		LatLng pos = new LatLng(lat, lng);
		map.setMyLocationEnabled(true);
		map.setOnCameraChangeListener(mRequestListener);

		// Starts at zoom 13 around the saved position.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
		map.setClustering(new ClusteringSettings().clusterOptionsProvider(
				new DefaultClusterOptionsProvider(getResources()))
				.addMarkersDynamically(true));

		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default window frame and fills it with getInfoContents.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View infoView = null;
				if (marker.isCluster()) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					infoView = inflater.inflate(
							R.layout.cluster_info_dialog, null);
					showClusterInfoWindow(infoView, marker.getMarkers()
							.size());

				} else {

					// The prebuilt view is used once, and the flag is cleared so the next opening
					// builds a fresh view.
					if (mISRefreshingInfoWindow) {
						marker.hideInfoWindow();
						mISRefreshingInfoWindow = false;
						infoView = mRefreshedInfoView;

					} else {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						infoView = inflater.inflate(
								R.layout.marker_info_dialog, null);
						showPlacesInfoWindow(infoView,
								(Place) marker.getData());

					}

				}

				return infoView;
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false keeps the map's default click handling. A cluster at maximum
				// zoom therefore shows its info window, while a cluster below maximum zoom
				// animates to fit its members with 10 pixels of padding and returns true.
				boolean flag = false;
				if (marker.isCluster()
						&& map.getMaxZoomLevel() == map.getCameraPosition().zoom) {

					if (Preferences.DEBUG) {
						Log.d("PlacesActivity",
								"*****show info window and list: ");
					}

				} else if (marker.isCluster()) {
					List<Marker> markers = marker.getMarkers();
					LatLngBounds.Builder builder = LatLngBounds.builder();
					for (Marker m : markers) {
						builder.include(m.getPosition());
					}
					final LatLngBounds bounds = builder.build();
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(
							bounds, 10));
					flag = true;
				}
				return flag;
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// A cluster's window opens a list of all its member places; a single marker opens
				// that place's detail screen.
				if (marker.isCluster()) {
					ArrayList<Place> places = new ArrayList<Place>();
					List<Marker> markers = marker.getMarkers();
					for (int i = 0; i < markers.size(); i++) {
						places.add((Place) markers.get(i).getData());
					}

					Intent i = new Intent(PlacesActivity.this,
							ClusterPlaceListActivity.class);
					i.putExtra("places", places);

					startActivity(i);
				} else {
					Intent intent = new Intent(PlacesActivity.this,
							PlaceDetailActivity.class);
					intent.putExtra("place", (Place) marker.getData());
					startActivity(intent);
				}

			}
		});

		// Replaces the clustering set above with the same provider and a cluster size of 180.
		updateClustering(0, true);
	}

	// A request still pending when the screen closes is dropped.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRequestHandler.removeMessages(REQUEST_ADDRESS);
	}

	// Debounce camera moves: only the last move within a second triggers a places request.
	private GoogleMap.OnCameraChangeListener mRequestListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(CameraPosition arg0) {

			Message msg = Message.obtain(mRequestHandler, REQUEST_ADDRESS);

			// Removing before sending drops only older pending requests, since msg is not queued
			// yet; moves at 0, 400 and 900 ms give a single request at about 1900 ms.
			mRequestHandler.removeMessages(REQUEST_ADDRESS);
			mRequestHandler.sendMessageDelayed(msg, 1 * 1000);

		}
	};

	/**
	 * Created during field initialization on the UI thread, so messages are handled there.
	 */
	Handler mRequestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_ADDRESS:

				// Uses the region visible when the delay ends, not the position passed to
				// onCameraChange.
				LatLngBounds bounds = map.getProjection()
						.getVisibleRegion().latLngBounds;
				Log.d("AddPlacesActivity", "********Bounds: " + bounds);
				getPlacesWithBounds(bounds);

				break;

			}
		}
	};

	/**
	 * clusterSizeIndex outside 0 to 4 throws ArrayIndexOutOfBoundsException when enabled. When
	 * disabled, clustering is switched off and markers are still added dynamically.
	 */
	void updateClustering(int clusterSizeIndex, boolean enabled) {
		ClusteringSettings clusteringSettings = new ClusteringSettings();
		clusteringSettings.addMarkersDynamically(true);
		if (enabled) {
			clusteringSettings
					.clusterOptionsProvider(new DefaultClusterOptionsProvider(
							getResources()));
			double clusterSize = CLUSTER_SIZES[clusterSizeIndex];
			clusteringSettings.clusterSize(clusterSize);
		} else {
			clusteringSettings.enabled(false);
		}

		map.setClustering(clusteringSettings);

	}

	/**
	 * Info windows are drawn as a snapshot, so an image arriving later does not appear by itself.
	 * When loading ends, the callback reopens the shown window with mISRefreshingInfoWindow set.
	 * The thumbnail URL is the base URL followed by the first image's thumb path.
	 */
	private void showPlacesInfoWindow(final View infoView, final Place place) {
		if (place.getImage() != null && place.getImage().size() > 0) {

			Picasso.with(PlacesActivity.this)
					.load(HttpUtils.stagingOrProdURL(true)
							+ place.getImage().get(0).getThumb())
					.into((ImageView) infoView.findViewById(R.id.place_image),
							new Callback() {

								@Override
								public void onSuccess() {
									Log.d("PICASSO", "Image loaded");
									// On success a new view is built through this same method and
									// shown in place of the current one.
									Marker selectedMarker = map
											.getMarkerShowingInfoWindow();

									if (selectedMarker != null
											&& selectedMarker.isInfoWindowShown()) {

										selectedMarker.hideInfoWindow();

										mISRefreshingInfoWindow = true;

										LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
										mRefreshedInfoView = inflater
												.inflate(
														R.layout.marker_info_dialog,
														null);
										showPlacesInfoWindow(mRefreshedInfoView, place);

										selectedMarker.showInfoWindow();

									}

								}

								@Override
								public void onError() {
									((ImageView) infoView
											.findViewById(R.id.place_image))
											.setImageResource(R.drawable.user_stub_old);

									// On failure the existing view gets the stub image and is
									// reused as the refreshed view.
									Marker marker = map
											.getMarkerShowingInfoWindow();
									if (marker != null
											&& marker.isInfoWindowShown()) {
										marker.hideInfoWindow();
										mISRefreshingInfoWindow = true;
										mRefreshedInfoView = infoView;
										marker.showInfoWindow();
									}

								}
							});

		} else {
			((ImageView) infoView.findViewById(R.id.place_image))
					.setImageResource(R.drawable.stub_image);
		}

		((TextView) infoView.findViewById(R.id.place_name)).setText(place
				.getName());

		((TextView) infoView.findViewById(R.id.place_address)).setText(place
				.getAddress());

	}

	/**
	 * For example, a size of 12 shows "12 Places".
	 */
	private void showClusterInfoWindow(View infoView, int cluster_size) {
		((TextView) infoView.findViewById(R.id.places_count))
				.setText(String.valueOf(cluster_size) + " Places");

	}

	private void enableSpinner() {
		findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
	}

	private void disableSpinner() {
		findViewById(R.id.layout_loading).setVisibility(View.GONE);
	}

	/**
	 * Rows are inflated in getView, so no layout resource goes to the superclass. Selections are
	 * written straight to the Category objects and survive reopening the dialog, since each new
	 * adapter wraps the same list.
	 */
	private class CategoriesAdapter extends ArrayAdapter<Category> {

		public CategoriesAdapter(Context context, ArrayList<Category> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(
						R.layout.dialog_row_category_item, parent,
						false);

			}
			final CheckableLayout checkable_layout = (CheckableLayout) rowView;
			
			// A recycled row may carry another item's state, so the checked state is reset from
			// the model on every bind.
			checkable_layout.setChecked(getItem(position).isItemSelected());

			TextView category_name = (TextView) rowView
					.findViewById(R.id.title);
			category_name.setText(getItem(position).getName());
			
			// Each bind replaces the click listener with one tied to the current position.
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkable_layout.toggle();
					getItem(position).setItemSelected(checkable_layout.isChecked());
					
				}
			});

			return rowView;
		}

	}

}
