/*
 * Loads the user's places from /api/user/places behind a progress dialog. It parses the JSON into
 * Place objects with Jackson on a separate thread, then returns to the UI thread to dismiss the
 * dialog and fill the list. A failed request shows the server's error content, and a parse failure
 * shows the raw response, each after the dialog is dismissed. The screen title comes from the
 * "my_places_text" default preference.
 */
package com.cylatra.android.basenotifierapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.data.Place;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.widget.MImageLoader;

import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MyPlacesActivity extends BaseSlidingFragmentActivity {

	/**
	 * Assigned on the parsing thread and read only inside the Runnable that is posted to the UI
	 * thread after the assignment.
	 */
	private ArrayList<Place> mMyPlaceList;
	private ListView mList;
	private Dialog mPGDialog;
	private MyPlacesAdapter mAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_places_screen);

		SharedPreferences shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String my_places_text = shared_preferences.getString(
				"my_places_text", null);
		setTitle(my_places_text);
		getMyPlaces();
	}

	private void getMyPlaces() {
		// Kept in a field so that the success and failure paths, on either thread, can dismiss it.
		mPGDialog = ProgressDialog
				.show(MyPlacesActivity.this, getString(R.string.loading));
		WebServiceNew.sendRequest(this, "get", "/api/user/places", null,
				new WebServiceNew.ResponseHandler() {

					@Override
					public void onSuccess(final String response) {
						if (response != null) {
							// Jackson parsing runs on a plain thread so it does not block the main
							// thread, and all UI work is posted back through runOnUiThread.
							Thread thread = new Thread(new Runnable() {

								@Override
								public void run() {
									parseMyPlacesDetails(response);
								}
							});
							thread.start();
						}
					}

					@Override
					public void onFailure(Throwable e, String content) {
						if (mPGDialog != null && mPGDialog.isShowing()) {
							mPGDialog.dismiss();
						}
						AppUtil.showErrorDialog(content, MyPlacesActivity.this);
					}
				});

	}

	private void parseMyPlacesDetails(final String response) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			mMyPlaceList = mapper.readValue(response,
					new TypeReference<ArrayList<Place>>() {
					});
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mPGDialog != null && mPGDialog.isShowing()) {
						mPGDialog.dismiss();
					}

					// An empty or null list still dismisses the dialog but leaves the list without
					// an adapter.
					if (mMyPlaceList != null && !mMyPlaceList.isEmpty()) {
						if (Preferences.DEBUG) {
							Log.d("PlacesActivity", "*******size: "
									+ mMyPlaceList.size());
						}
						initScreen();
					}
				}
			});
		} catch (Exception e) {
			Log.e("MyPlacesActivity", "" + e);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mPGDialog != null && mPGDialog.isShowing()) {
						mPGDialog.dismiss();
					}
					AppUtil.showErrorDialog(response, MyPlacesActivity.this);
				}
			});
		}
	}

	private void initScreen() {
		mList = (ListView) findViewById(R.id.my_places_list);
		// The resource id 0 is passed because getView inflates its own row layout and never uses
		// it.
		mAdapter = new MyPlacesAdapter(this, 0, mMyPlaceList);
		mList.setAdapter(mAdapter);
	}

	private class MyPlacesAdapter extends ArrayAdapter<Place> {

		private LayoutInflater mInflater;

		public MyPlacesAdapter(Context context, int textViewResourceId,
				ArrayList<Place> places) {
			super(context, textViewResourceId, places);
			mInflater = (LayoutInflater) MyPlacesActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;

			ViewHolder holder;
			if (row == null) {
				row = mInflater.inflate(R.layout.my_places_list_item, null);

				holder = new ViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.place_name.setText(getItem(position).getName());
			holder.place_address.setText(getItem(position).getAddress());
			// A place without images gets no address, so the loader shows the stub.
			ArrayList<Image> images = getItem(position).getImage();
			MImageLoader.displayImage(MyPlacesActivity.this,
					images != null && images.size() > 0 ? HttpUtils.stagingOrProdURL(true)
							+ images.get(0).getThumb() : null,
					holder.place_image, R.drawable.user_stub);

			// The final position is captured so a tap opens the Place in that row, marked with
			// is_my_place so the detail screen treats it as the user's own.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyPlacesActivity.this,
							PlaceDetailActivity.class);
					intent.putExtra("place", getItem(position));
					intent.putExtra("is_my_place", true);
					startActivity(intent);
				}
			});
			return row;
		}

		private class ViewHolder {
			public TextView place_name;
			public TextView place_address;
			public ImageView place_image;

			public ViewHolder(View row) {
				place_name = (TextView) row.findViewById(R.id.place_name);
				place_address = (TextView) row.findViewById(R.id.place_address);
				place_image = (ImageView) row.findViewById(R.id.place_image);
			}
		}
	}
}
