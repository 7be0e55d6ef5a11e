/*
 * Lets a user submit a new place with a name, description, contact number, one or more categories,
 * a location and up to three photos, sent as one multipart POST to "/api/place". On creation it
 * reads labels and the last stored coordinates from preferences, requests categories from
 * "/api/categories", centers a fixed map preview there and starts a reverse geocoding lookup for
 * the address text. The photo slots, the map screen and the category dialog each fill state
 * (mImageUriList, mLat/mLng/mAddress, the Category selection flags) that validateFields reads when
 * the add button is pressed. Work done on worker threads hands its results back with runOnUiThread
 * before views are touched.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cylatra.android.basenotifierapp.data.Category;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.HttpRetriever;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;
import com.cylatra.android.basenotifierapp.widget.CheckableLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AddPlacesActivity extends BaseSlidingFragmentActivity {

	/**
	 * Rebuilt each time the category dialog opens, always over the same mCategoriesList.
	 */
	private CategoriesAdapter mCategoriesAdapter;
	/**
	 * Set by parseCategories on a worker thread and stays null if the request or parsing fails.
	 * Selections live on the Category objects, so they survive reopening the dialog.
	 */
	private ArrayList<Category> mCategoriesList;
	/**
	 * A slot position of 0 to 2 appends only when it is at or past the list's end, so the list
	 * never holds more than three URIs.
	 */
	private ArrayList<Uri> mImageUriList;
	/**
	 * Shown while the upload runs, and dismissed on failure or once the reply has been parsed.
	 */
	private Dialog mPGDialog;
	/**
	 * File the camera app writes to. It is set before capture starts because the camera result
	 * carries no data.
	 */
	private Uri mFileUri;
	private HttpRetriever mHttpRetriever;
	/**
	 * 0 means no location has been picked on the map; MAP_RESPONSE sets both coordinates.
	 */
	private double mLng = 0;
	private double mLat = 0;
	/**
	 * Filled by reverse geocoding or the map screen, and sent as "address" only when non-null.
	 * After a failed lookup it holds the error label text.
	 */
	private String mAddress;
	/**
	 * Both are set by the slot click listeners before the source dialog opens, and read in
	 * onActivityResult.
	 */
	private int mSelectedImagePos;
	private ImageView mSelectedImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_places);
		// Restores the capture target so a camera result arriving after recreation still finds its
		// file.
		if (savedInstanceState != null) {
			mFileUri = savedInstanceState.getParcelable("file_uri");
		}

		// Returns null when the preference was never stored.
		String add_place_text = PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						"add_place_text", null);
		setTitle(add_place_text);

		initScreen();
		
	}

	// The camera app may be in front long enough for this activity to be destroyed; its capture
	// target must outlive it.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("file_uri", mFileUri);
	}

	private void initScreen() {

		String categories_text = PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						"categories_text", null);

		((TextView) findViewById(R.id.label_category))
				.setText(categories_text);

		// Shared with ReverseGeocodingTask, which passes it to the address lookup.
		mHttpRetriever = new HttpRetriever();

		// Category controls stay disabled, as set further down, until this request succeeds.
		getCategories();

		if (mImageUriList == null) {
			mImageUriList = new ArrayList<Uri>(3);
		}

		// Each slot records its position and view before showing the dialog, so the later result
		// lands in the slot that was tapped.
		findViewById(R.id.places_image1)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSelectedImagePos = 0;
						mSelectedImageView = (ImageView) findViewById(R.id.places_image1);
						showSelectDialog();

					}
				});
		findViewById(R.id.places_image2)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSelectedImagePos = 1;
						mSelectedImageView = (ImageView) findViewById(R.id.places_image2);
						showSelectDialog();
					}
				});

		findViewById(R.id.places_image3)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSelectedImagePos = 2;
						mSelectedImageView = (ImageView) findViewById(R.id.places_image3);
						showSelectDialog();
					}
				});

		findViewById(R.id.category_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list stays null or empty until parsing has finished, so taps before
						// then do nothing.
						if (mCategoriesList != null
								&& mCategoriesList.size() > 0)
							showCategoryDialog();
					}
				});

		findViewById(R.id.address_layout)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent i = new Intent(AddPlacesActivity.this,
								BaseNotifierMapActivity.class);
						i.putExtra("lng", mLng);
						i.putExtra("lat", mLat);
						i.putExtra("address", mAddress);
						// The map activity returns "address", "lat" and "lng",
						// which are handled in onActivityResult.
						startActivityForResult(i, Constants.MAP_RESPONSE);

					}
				});

		// Loading state for the category row; getCategories' success handler reverses all three of
		// these settings.
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		findViewById(R.id.category_selected).setVisibility(View.INVISIBLE);

		findViewById(R.id.category_layout).setClickable(false);

		findViewById(R.id.btn_add_place)
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(final View v) {
						validateFields();
					}
				});

		((TextView) findViewById(R.id.category_selected)).setText("" + 0);

		// Coordinates are stored as strings with a default of "0.0". Double.valueOf throws
		// NumberFormatException on non-numeric text.
		double lat = Double.valueOf(SharedPreferencesUtil
				.getSharedPreferencesString(this, "lat", "0.0"));
		double lng = Double.valueOf(SharedPreferencesUtil
				.getSharedPreferencesString(this, "lng", "0.0"));

		showMap(lat, lng);

		Log.d("AddPlacesActivity", "*****lat: " + lat + " lng: " + lng);

		// A coordinate of exactly 0.0 counts as "no stored location", so no lookup runs.
		if (lat != 0.0 && lng != 0.0) {
			doReverseGeocoding(lat, lng);
		}

	}

	private void getCategories() {

		// On success, parsing runs on a new thread while the controls are enabled at once. On
		// failure, the server content is shown and the controls stay disabled.
		WebServiceNew.sendRequest(this, "get",
				"/api/categories", null,
				new WebServiceNew.ResponseHandler() {
					@Override
					public void onSuccess(final String response) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								parseCategories(response);
							}
						}).start();

						findViewById(R.id.category_layout).setClickable(true);
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
						findViewById(R.id.category_selected).setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						AppUtil.showDialog(content,AddPlacesActivity.this);
					}
				});

	}

	/**
	 * Maps a JSON array onto Category objects with Jackson. Any exception is only logged and
	 * leaves the field unchanged.
	 */
	private void parseCategories(String response) {
		ObjectMapper mapper = new ObjectMapper();
		TypeReference<ArrayList<Category>> categoryTR = new TypeReference<ArrayList<Category>>() {
		};
		try {
			mCategoriesList = mapper.readValue(response, categoryTR);

		} catch (Exception e) {
			Log.e("PlacesActivity", "" + e);
		}
	}

	/**
	 * Checks run in the order name, category, location, and the first failure shows a dialog and
	 * returns. After that, photos are prepared and the upload starts.
	 */
	private void validateFields() {
		String name = ((EditText) findViewById(R.id.edit_title)).getText().toString();
		String desc = ((EditText) findViewById(R.id.edit_description)).getText().toString();
		String contact_no = ((EditText) findViewById(R.id.edit_contact_no)).getText().toString();
		
		
		if (name == null || name.length() == 0) {
			AppUtil.showDialog("Please Enter Name of Place",this);
			return;
		}

		int i;
		// IDs of flagged categories, kept in list order.
		ArrayList<Integer> categoryIds = new ArrayList<Integer>();
		if (mCategoriesList != null) {
			for (i = 0; i < mCategoriesList.size(); i++) {
				if (mCategoriesList.get(i).isItemSelected()) {
					categoryIds.add(mCategoriesList.get(i).getId());
				}
			}
		}

		if (categoryIds.isEmpty()) {
			AppUtil.showDialog("Please Select Category",this);
			return;
		}

		// IDs 3 and 7, for example, become the JSON text "[3,7]".
		String categories = createJsonStr(categoryIds);

		Log.d("AddPlaces", "*******categories selected: " + categories);

		// If either coordinate is still 0.0, both fall back to the stored "lat"/"lng" preferences.
		// A location picked on the map (MAP_RESPONSE) takes precedence.
		if (mLat == 0.0 || mLng == 0.0) {
			mLat = Double.valueOf(SharedPreferencesUtil
					.getSharedPreferencesString(this, "lat", "0.0"));
			mLng = Double.valueOf(SharedPreferencesUtil
					.getSharedPreferencesString(this, "lng", "0.0"));
		}

		// Rejects only when both coordinates are 0.0 after the fallback.
		if (mLat == 0.0 && mLng == 0.0) {
			AppUtil.showDialog("Please Select Location",this);
			return;
		}

		ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
		ArrayList<Uri> localUri = new ArrayList<Uri>();
		ArrayList<String> imagePaths = new ArrayList<String>();
		ArrayList<String> imageTypes = new ArrayList<String>();

		// Each URI is decoded and rotated through convertUriToBitmap with 800 by 800 as the
		// requested size, then stored again in the media store. The new URI supplies the file path
		// and MIME type. The three lists stay index-aligned, one entry per photo.
		if (mImageUriList != null && mImageUriList.size() > 0) {
			for (i = 0; i < mImageUriList.size(); i++) {
				bitmapList.add(convertUriToBitmap(mImageUriList.get(i), 800,
						800));
			}
			if (bitmapList != null && bitmapList.size() > 0) {
				for (i = 0; i < bitmapList.size(); i++) {
					localUri.add(getImageUri(this, bitmapList.get(i)));
				}
			}

			if (localUri != null && localUri.size() > 0) {
				for (i = 0; i < localUri.size(); i++) {
					String imagepath = AppUtil.getRealPathFromURI(
							localUri.get(i), this);
					imagePaths.add(imagepath);
					String imageType = AppUtil.GetMimeType(this,
							localUri.get(i));
					imageTypes.add(imageType);
				}
			}
		}

		addPlaceOnServer(name, desc, contact_no, mLat, mLng, imagePaths,
				imageTypes, categories);

	}

	/**
	 * Inserts the bitmap into the media store, titled with the current time in milliseconds, and
	 * parses the returned string as the content URI.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
				inImage, String.valueOf(System.currentTimeMillis()), null);
		return Uri.parse(path);
	}

	/**
	 * Returns null if serialization fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String createJsonStr(ArrayList<Integer> ids) {
		ObjectMapper mapper = new ObjectMapper();
		String json = null;
		try {
			if (Preferences.DEBUG)
				Log.d("AddPlacesActivty",
						"json: " + mapper.writeValueAsString(ids));
			json = mapper.writeValueAsString(ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Photos become parts "image1" to "imageN" in list order, with "image/jpeg" used when no MIME
	 * type was found. Text fields follow, and the request is sent.
	 */
	private void addPlaceOnServer(String name, String desc,
			String contact_no, double lat, double lng,
			ArrayList<String> imageStringPath, ArrayList<String> imageType,
			String categories) {

		mPGDialog = ProgressDialog.show(this, AddPlacesActivity.this.getString(R.string.loading));

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		if (imageStringPath != null && imageStringPath.size() > 0) {
			for (int i = 0; i < imageStringPath.size(); i++) {
				FileBody fileBody;
				if (imageType.get(i) != null) {

					fileBody = new FileBody(new File(imageStringPath.get(i)),
							imageType.get(i));
				} else {
					fileBody = new FileBody(new File(imageStringPath.get(i)),
							"image/jpeg");
				}
				reqEntity.addPart("image" + (i + 1), fileBody);
			}
		}

		try {
			// Typed text is sent as UTF-8; StringBody's default, US-ASCII, would turn other
			// characters into question marks.
			Charset utf8 = Charset.forName("UTF-8");
			reqEntity.addPart("name", new StringBody(name, utf8));
			reqEntity.addPart("description", new StringBody(desc, utf8));
			reqEntity.addPart("contact", new StringBody(
					String.valueOf(contact_no), utf8));
			// These values are digits or integer JSON, so the default charset carries them
			// unchanged.
			reqEntity.addPart("lat", new StringBody(String.valueOf(lat)));
			reqEntity.addPart("lng", new StringBody(String.valueOf(lng)));
			reqEntity.addPart("categories", new StringBody(categories));

			if (mAddress != null) {
				reqEntity.addPart("address", new StringBody(mAddress, utf8));
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Replies are handled by parsePlacesDetail. A failure dismisses the progress dialog and
		// shows the server's content.
		WebServiceNew.sendMultiPartRequest(this, "post",
				"/api/place", new WebServiceNew.ResponseHandler() {

					@Override
					public void onSuccess(String response) {

						if (response != null) {
							parsePlacesDetail(response);
						}

					}

					@Override
					public void onFailure(Throwable e, String content) {

						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();

						AppUtil.showDialog(content,AddPlacesActivity.this);

					}

				}, reqEntity);

	}

	/**
	 * Parses on a worker thread. optInt yields 0 when "success" is missing or not numeric, so only
	 * a value of 1 shows the thank-you dialog. The progress dialog is dismissed in every parsed
	 * case. A reply that is not JSON is shown as-is in an error dialog.
	 */
	private void parsePlacesDetail(final String response) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					JSONObject jResObj = new JSONObject(response);
					final boolean success = jResObj.optInt("success") == 1 ? true : false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (mPGDialog != null && mPGDialog.isShowing())
								mPGDialog.dismiss();

							if(success)
								AppUtil.showDialog("Thanks! Your place will be listed after review", AddPlacesActivity.this);
							
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mPGDialog != null && mPGDialog.isShowing())
								mPGDialog.dismiss();
							AppUtil.showErrorDialog(response, AddPlacesActivity.this);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Clearing first leaves a single pin. Zoom 13 with zoom controls and scrolling off makes the
	 * map a fixed preview; the location is changed through address_layout instead.
	 */
	private void showMap(double lat, double lng) {

		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		map.clear();

		LatLng pos = new LatLng(lat, lng);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(false);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos,
				13.0f));

		map.addMarker(new MarkerOptions().position(pos).icon(
				BitmapDescriptorFactory
						.fromResource(R.drawable.bike_details_map_cell_annotation)));

	}

	private void showSelectDialog() {

		// The item index in the click handler follows this array's order: 0 is the gallery and 1
		// is the camera.
		final CharSequence[] methods = { getString(R.string.gallery),
				getString(R.string.camera) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_from));
		builder.setItems(methods, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, Constants.GALLERY_PHOTO);

					break;
				case 1:
					startCameraActivity();
					break;

				default:
					break;
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Names the file with the current milliseconds inside the app directory, creating missing
	 * parent directories first.
	 */
	private void startCameraActivity() {
		File dir = new File(AppUtil.getDir(this));
        if (!dir.exists()) {
                dir.mkdirs();
        }
        String filename = String.valueOf(System.currentTimeMillis());
        File file = new File(AppUtil.getImagePath(filename, this));
        mFileUri = Uri.fromFile(file);
        // start the image capture Intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
        startActivityForResult(intent, Constants.CAMERA_PHOTO);

	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data
	 * from it. The <var>resultCode</var> will be {@link #RESULT_CANCELED} if
	 * the activity explicitly returned that, didn't return any result, or
	 * crashed during its operation.
	 * <p/>
	 * <p>
	 * You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 * <p/>
	 *
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller
	 *            (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Non-OK results, such as a cancel, leave every field and view unchanged.
		switch (requestCode) {
		case Constants.GALLERY_PHOTO:
			if (resultCode == RESULT_OK) {

				// For a gallery pick, the URI comes from the intent data. The camera result
				// gives no data here because EXTRA_OUTPUT was set.
				Uri selectedImage = data.getData();

				if (mImageUriList.size() == 0) {
					mImageUriList.add(selectedImage);
				} else {
					// get() throws for a position past the end, and the catch appends instead,
					// e.g. slot 3 picked while the list holds one URI.
					try {
						if (mImageUriList.get(mSelectedImagePos) != null) {
							mImageUriList.set(mSelectedImagePos, selectedImage);
						}
					} catch (IndexOutOfBoundsException ex) {
						mImageUriList.add(selectedImage);
					}
				}

				// A 100 by 100 thumbnail decoded from the same URI goes into the tapped slot's
				// view.
				mSelectedImageView.setImageBitmap(convertUriToBitmap(
						selectedImage, 100, 100));

			}
			break;

		case Constants.CAMERA_PHOTO:
			if (resultCode == RESULT_OK) {

				// Same slot rules as the gallery case, but this stores mFileUri, the capture
				// target set in startCameraActivity and kept in the saved state.
				if (mImageUriList.size() == 0) {
					mImageUriList.add(mFileUri);
				} else {
					try {
						if (mImageUriList.get(mSelectedImagePos) != null) {
							mImageUriList.set(mSelectedImagePos, mFileUri);
						}
					} catch (IndexOutOfBoundsException ex) {
						mImageUriList.add(mFileUri);
					}
				}

				mSelectedImageView.setImageBitmap(convertUriToBitmap(mFileUri,
						100, 100));


			}
			break;

		case Constants.MAP_RESPONSE:
			if (resultCode == RESULT_OK) {
				mAddress = data.getStringExtra("address");
				// A default of 0 matches the "not picked" meaning of these fields.
				mLat = data.getDoubleExtra("lat", 0);
				mLng = data.getDoubleExtra("lng", 0);
				showMap(mLat, mLng);
				((TextView) findViewById(R.id.address)).setText(mAddress);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Resolves the URI to a file path, reads the photo's rotation angle, decodes at the requested
	 * size, then applies the rotation with filtering. For example, a 90 degree angle turns an 800
	 * by 600 decode into 600 by 800.
	 */
	public Bitmap convertUriToBitmap(Uri imageUri, int reso_width,
			int reso_height) {
		File imageFile = new File(AppUtil.getRealPathFromURI(imageUri,
				getApplicationContext()));

		int rotate = AppUtil.getCameraPhotoOrientation(this, imageUri,
				AppUtil.getRealPathFromURI(imageUri, getApplicationContext()));

		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);

		Bitmap bmp = AppUtil
				.decodeFile(imageFile, reso_width, reso_height);

		Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);

		return rotatedBitmap;
	}

	/**
	 * Row clicks change the Category flags directly. OK only recounts the flags and shows the
	 * total in category_selected.
	 */
	private void showCategoryDialog() {
		mCategoriesAdapter = new CategoriesAdapter(this, mCategoriesList);

		if (mCategoriesAdapter != null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle("Select Categories");
			builder.setAdapter(mCategoriesAdapter, null);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
											final int which) {

							// Counts every flagged category, including ones selected in earlier
							// openings of the dialog.
							int count = 0;
							for (int i = 0; i < mCategoriesList.size(); i++) {
								if (mCategoriesList.get(i).isItemSelected()) {
									count++;
								}
							}
							((TextView) findViewById(R.id.category_selected)).setText(""+count);

							Log.d("CategoryActivity",
									"****Total categories selected: " + count);
							dialog.dismiss();

						}
					});

			final AlertDialog alert = builder.create();
			alert.show();

		} else {
			AppUtil.showErrorDialog("Please Check your internet connection",this);
		}

	}

	/**
	 * Passes 0 as the resource because getView inflates its own row layout.
	 */
	private class CategoriesAdapter extends ArrayAdapter<Category> {

		public CategoriesAdapter(Context context, ArrayList<Category> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View rowView = convertView;

			// Recycled rows are reused, so the checked state is reset from the item on every bind.
			// Otherwise a row would keep another item's check.
			if (rowView == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(
						R.layout.dialog_row_category_item, parent,
						false);
			}
			final CheckableLayout checkable_layout = (CheckableLayout) rowView;
			checkable_layout.setChecked(getItem(position).isItemSelected());

			((TextView) rowView.findViewById(R.id.title)).setText(getItem(
					position).getName());

			// The listener is set again on each bind so that position refers to the item currently
			// shown in the row.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkable_layout.toggle();
					Category category = getItem(position);
					category.setItemSelected(checkable_layout.isChecked());
				}
			});

			return rowView;
		}
	}

	/**
	 * Shows the loading text, then passes both coordinates as strings in a single Hashtable,
	 * because the task takes one parameter type.
	 */
	private void doReverseGeocoding(double latitude, double longitude) {
		((TextView) findViewById(R.id.address)).setText(getResources().getString(R.string.loading));
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("lat", String.valueOf(latitude));
		hash.put("lng", String.valueOf(longitude));
		new ReverseGeocodingTask().execute(hash);

	}

	private class ReverseGeocodingTask extends
			AsyncTask<Hashtable<String, String>, Void, Void> {

		@Override
		protected Void doInBackground(Hashtable<String, String>... params) {
			// The strings are parsed back to doubles for the lookup.
			Hashtable<String, String> ht = params[0];
			String addressText = AppUtil.getAddressFromGPSData(
					Double.valueOf(ht.get("lat")),
					Double.valueOf(ht.get("lng")), mHttpRetriever);
			// A null address becomes "", so the UI step needs a single length check.
			final String strAddress = addressText == null ? ""
					: addressText;

			// The UI update is posted from doInBackground with runOnUiThread, not through
			// onPostExecute, so the task returns null.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView addressView = (TextView) findViewById(R.id.address);
					if (strAddress.length() > 0) {
						addressView.setText(strAddress);
						mAddress = strAddress;
					} else {
						mAddress = getResources().getString(
								R.string.label_reverse_lookup_error);
						addressView.setText(getResources().getString(
								R.string.label_reverse_lookup_error));
					}

				}
			});
			return null;
		}
	}

}
