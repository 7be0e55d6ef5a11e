/*
 * Lets the user pick an address on a map and returns it, with its coordinates, to the calling
 * activity as the result. The camera starts at coordinates from the launching intent, or at ones
 * stored in shared preferences. Each camera move, after a one-second pause, starts a
 * reverse-geocoding task, whose result comes back through mRequestHandler into mStrAddress and the
 * current coordinates. A typed search moves the camera instead, which in turn triggers the same
 * lookup. The OK button opens a dialog to edit the address, and confirming it ends the activity
 * with RESULT_OK.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.HttpRetriever;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

import java.util.Hashtable;

import org.json.JSONObject;

public class BaseNotifierMapActivity extends SherlockFragmentActivity{

	/**
	 * Both constants are message codes for mRequestHandler: this one marks a delayed lookup
	 * request, UPDATE_ADDRESS a finished lookup result.
	 */
	private static final int REQUEST_ADDRESS = 100;
	private static final int UPDATE_ADDRESS = 1;
	private GoogleMap mMap;
	private CameraPosition mCameraPos;
	private HttpRetriever mHttpRetriever;
	private double mCurrentLatitude;
	private double mCurrentLongitude;
	/**
	 * Starts as the "address" intent extra and is replaced by each reverse-geocoding result; it
	 * prefills the edit dialog.
	 */
	private String mStrAddress;
	
	  /** Called when the activity is first created. */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.notifier_map_screen);
	      getSupportActionBar().hide();
	      initScreen();
	  }
	
	private void initScreen(){
		// Read before the map is set up, so the dialog has an address even if no lookup ever
		// finishes.
		mStrAddress = getIntent().getStringExtra("address");
		mHttpRetriever = new HttpRetriever();
		setUpMapIfNeeded(this);
		
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditAddressDialog();
			}
		});
		
		final EditText searchBox = (EditText)findViewById(R.id.search_box);
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	if(actionId == EditorInfo.IME_ACTION_SEARCH){
		    		searchByAddress();
		    	}
		      // Returning false leaves the key event unconsumed, so the normal editor handling
		      // still runs after a search.
		      return false;
		    }

		  });
		// Displaying toast 
		Toast.makeText(this, "TIP: Drag to change address, Tap on text to edit", Toast.LENGTH_SHORT).show();
	}
	
	private void searchByAddress(){
		final String addr = ((EditText)findViewById(R.id.search_box)).getText().toString();
		// An empty search box starts no lookup and gives no feedback.
		if(addr.length() > 0){
			//Create Thread
			// The address lookup runs off the UI thread; findLatLong posts its result back with
			// runOnUiThread before touching the map.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					findLatLong(addr);
				}
			});
			thread.start();
		}
	}
	
	private void hideSearchView(){
		((EditText)findViewById(R.id.search_box)).setText("");
	}
	
	
	private void findLatLong(String addr){
		// Runs on the worker thread from searchByAddress, because the location lookup is a
		// blocking call; a null loc means the address could not be resolved.
		JSONObject obj = AppUtil.getLocationInfo(addr);
		final AppUtil.My2Location loc = AppUtil.getLatLong(obj);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(loc != null){
					hideSearchView();
					LatLng pos = new LatLng(loc.latitude,loc.longitude);
					// Moving the camera here fires the camera-change listener, so a found search
					// result is also reverse-geocoded and becomes mStrAddress.
					mCameraPos = new CameraPosition.Builder().target(pos).zoom(13).build();
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPos));
				}else{
					AppUtil.showErrorDialog("Address not found!", BaseNotifierMapActivity.this);
				}
			}
		});
		
	}
	
	 /**
	   * Sets up the map if it is possible to do so (i.e., the Google Play services APK
	   * is correctly installed) and the map has not already been instantiated. This will
	   * ensure that we only ever call {@link #setUpMap(Context)} once when {@link #mMap} is not null.
	   */
	  private void setUpMapIfNeeded(Context ctx) {
	      // Do a null check to confirm that we have not already instantiated the map.
	      if (mMap == null) {
	          mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                  .getMap();
	          // Check if we were successful in obtaining the map.
	          if (mMap != null) {
	              setUpMap(ctx);
	          }
	      }
	  }
	  
	  private void setUpMap(Context ctx) {
			// The intent coordinates are used only when both are non-zero; for example, lat 0.0
			// with lng 12.5 falls back to the stored preferences.
			mCurrentLatitude = getIntent().getDoubleExtra("lat", 0.0f);
			mCurrentLongitude = getIntent().getDoubleExtra("lng", 0.0f);
			if(mCurrentLatitude != 0.0f && mCurrentLongitude != 0.0f){
				LatLng lat_lng = new LatLng(mCurrentLatitude, mCurrentLongitude);
				mCameraPos = new CameraPosition.Builder().target(lat_lng).zoom(13).build();
			}else{
				// Stored coordinates are kept as strings and default to "0.0", so with nothing
				// saved the camera centres on 0,0.
				double lat = Double.valueOf(SharedPreferencesUtil.getSharedPreferencesString(this, "lat", "0.0"));
				double lng = Double.valueOf(SharedPreferencesUtil.getSharedPreferencesString(this, "lng", "0.0"));
				LatLng lat_lng = new LatLng(lat, lng);
				mCameraPos = new CameraPosition.Builder().target(lat_lng).zoom(13).build();
			}
			if(mCameraPos != null){
				// This first listener fires once, on the map's initial camera event: it swaps in
				// mRequestListener and then moves to mCameraPos, and that move is what starts the
				// first address lookup.
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition arg0) {
						mMap.setOnCameraChangeListener(mRequestListener);
						// Move camera.
			            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPos));
					}
				});
			}
		}
	  
	  /**
	   * Debounces camera movement: every change cancels any pending REQUEST_ADDRESS and posts a
	   * new one one second later. Three moves 400 ms apart therefore give one lookup, one second
	   * after the last move.
	   */
	  private GoogleMap.OnCameraChangeListener mRequestListener = new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition arg0) {
				if(Preferences.DEBUG){
					Log.d("QuestaMapActivity", "********changing Location");
				}
				// Use the handler to remove any delayed requests to process user position.
	            Message msg;
	            msg = Message.obtain(mRequestHandler, REQUEST_ADDRESS);
	            mRequestHandler.removeMessages(REQUEST_ADDRESS);
	            mRequestHandler.sendMessageDelayed(msg, 1000);
			}
		};
		
		Handler mRequestHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == REQUEST_ADDRESS){
					// Takes the camera position at the time the delayed message fires, not at the
					// time of the move that queued it.
					mCameraPos = mMap.getCameraPosition();
					doReverseGeocoding(mCameraPos.target.latitude,mCameraPos.target.longitude);
				}else if(msg.what == UPDATE_ADDRESS){
					Bundle bundle = (Bundle)msg.obj;
					// Coordinates arrive as integers scaled by one million; for example,
					// 12.3456789 was sent as 12345678 and comes back as 12.345678, losing digits
					// past the sixth decimal.
					mCurrentLongitude = bundle.getInt("lng") / 1E6;
				    mCurrentLatitude = bundle.getInt("lat") / 1E6;
					String address = bundle.getString("address");
					// An empty string means the lookup returned nothing, so a fixed message is
					// stored instead; the coordinates are updated either way.
					if(address.length() > 0){
						mStrAddress = address;
					}else{
						mStrAddress = "Can not fetch address!";
					}
				}
			}
		};
		
		private void doReverseGeocoding(double latitude, double longitude) {
			// The coordinates travel as strings in the table and are parsed back to doubles in
			// doInBackground.
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put("lat", String.valueOf(latitude));
			hash.put("lng", String.valueOf(longitude));
			new ReverseGeocodingTask().execute(hash);
		}
		
		private class ReverseGeocodingTask extends AsyncTask<Hashtable<String, String>, Void, Void> {
			
			public ReverseGeocodingTask(){
			}
			
			@Override
			protected Void doInBackground(Hashtable<String, String>... params) {
				Hashtable<String,String> ht = params[0];
				String addressText = AppUtil.getAddressFromGPSData(Double.valueOf(ht.get("lat")), Double.valueOf(ht.get("lng")), mHttpRetriever);
				// mStrAddress is left to the handler, on the UI thread where the dialog reads it; a
				// null lookup result becomes "" so the handler can test its length.
				String address = addressText != null ? addressText : "";
				
				Bundle bundle = new Bundle();
				// The int cast drops any digits below one millionth of a degree; the handler
				// divides by 1E6 to undo the scaling.
				bundle.putInt("lat", (int)(Double.valueOf(ht.get("lat")) * 1E6));
				bundle.putInt("lng", (int)(Double.valueOf(ht.get("lng")) * 1E6));
				bundle.putString("address", address);
				// Sending through mRequestHandler hands the result back to the handler's thread,
				// so the fields are not written from the background thread.
				Message msg = Message.obtain(mRequestHandler, UPDATE_ADDRESS, bundle);
				msg.sendToTarget();
				return null;
			}
		}
		
		  private void showEditAddressDialog() {
			    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    final View v = inflater.inflate(
			        R.layout.dialog_edit_address, null);

			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle("Edit Address?");

			    ((EditText) v.findViewById(R.id.edit_address)).setText(mStrAddress);
			    builder.setView(v);

			    builder.setPositiveButton(getString(android.R.string.ok),
			        new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int which) {
			        	String address = ((EditText) v.findViewById(R.id.edit_address)).getText().toString();
			        	Intent resultdata = new Intent();
			        	resultdata.putExtra("address", address);
			        	// These coordinates come from the latest lookup result; until one arrives,
			        	// they are the values read from the intent in setUpMap.
			        	resultdata.putExtra("lng", mCurrentLongitude);
			        	resultdata.putExtra("lat", mCurrentLatitude);
			        	setResult(RESULT_OK, resultdata);
			        	// The edited text is returned as entered, even if it no longer matches the
			        	// returned coordinates.
			        	finish();
			          }
			    });
			    builder.setNegativeButton(getString(R.string.cancel),
		      		          new DialogInterface.OnClickListener() {
		      		            public void onClick(DialogInterface dialog, int which) {
		      		              dialog.dismiss();
		      		            }
		      		          });

			    builder.show();
			  }
		
}
