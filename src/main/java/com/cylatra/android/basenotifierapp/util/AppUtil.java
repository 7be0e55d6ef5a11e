package com.cylatra.android.basenotifierapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.cylatra.android.basenotifierapp.Preferences;
import com.cylatra.android.basenotifierapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: dialogs, connectivity, images, geocoding and relative dates.
 */
public class AppUtil {

	private static final String TAG = "AppUtil";

	/**
	 * Geocoding service (a setting; tests and the start point it at the stub server).
	 */
	public static String GEOCODE_URL = "http://localhost:8080/geocode/json";

	/**
	 * Plain holder for a geocoded position, filled by getLatLong.
	 */
	public static class My2Location {
		public double latitude, longitude;
	}

	/**
	 * Decodes an image from the assets folder; null when it cannot be read.
	 */
	public static Bitmap getBitmapFromAssets(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			if (Preferences.DEBUG) {
				Log.e(TAG, "asset " + name, e);
			}
			return null;
		}
	}

	public static int getDipValue(int dip, Context context) {
		// For example, 10 dip at density 1.5 gives 15 pixels. The cast truncates any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static boolean isConnected(Context context) {
		// No active network counts as offline.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showErrorDialog(String msg, Context context) {
		// The message goes through parseError, so a JSON error body shows only its "error" text.
		new AlertDialog.Builder(context).setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(parseError(msg)).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showDialog(String msg, Context context) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The "error" text of a JSON error body such as {"error":"..."}, else the body itself.
	 */
	public static String parseError(String body) {
		try {
			// Any failure returns body unchanged: not JSON, no "error" key, or a null body.
			return new JSONObject(body).getString("error");
		} catch (Exception e) {
			return body;
		}
	}

	/**
	 * How long ago the date was: "just now", "5 minutes ago", "3 hours ago", "2 days ago".
	 */
	public static String getRelativeTime(Date date) {
		// For example, 150 minutes gives 150 / 60 = 2, "2 hours ago", because integer division
		// rounds down. A date in the future gives negative minutes and "just now".
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "just now";
		}
		long n = minutes < 60 ? minutes : minutes < 1440 ? minutes / 60 : minutes / 1440;
		String unit = minutes < 60 ? " minute" : minutes < 1440 ? " hour" : " day";
		// No plural s when n is exactly 1.
		return n + unit + (n == 1 ? "" : "s") + " ago";
	}

	/**
	 * Folder for the photos taken with the camera.
	 */
	public static String getDir(Context context) {
		return context.getExternalFilesDir(null).getPath();
	}

	public static String getImagePath(String name, Context context) {
		// For example, name "p1" gives "<files dir>/p1.jpg".
		return getDir(context) + "/" + name + ".jpg";
	}

	/**
	 * The file path of a file: URI, or the MediaStore DATA column of a content: URI.
	 */
	public static String getRealPathFromURI(Uri uri, Context context) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	public static String GetMimeType(Context context, Uri uri) {
		String type = context.getContentResolver().getType(uri);
		if (type == null) {
			// When the resolver has no type, it is guessed from the lowercased file extension in
			// the URI. It may still end up null.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
		}
		return type;
	}

	/**
	 * Degrees to rotate the photo at path by, from its EXIF orientation.
	 */
	public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
		try {
			// A missing tag reads as ORIENTATION_NORMAL. Flipped or unknown orientations also give
			// 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Decodes the file subsampled by a power of two while both sides stay at least width by height.
	 */
	public static Bitmap decodeFile(File f, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int scale = 1;
		// For example, 4000x3000 with a minimum of 1000x700: scale 2 gives 2000x1500 and scale 4
		// gives 1000x750, both kept. Scale 8 would give 500x375, so 4 is used. Failed bounds give
		// -1 sizes, and the scale stays 1.
		while (o.outWidth / scale / 2 >= width && o.outHeight / scale / 2 >= height) {
			scale *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o);
	}

	/**
	 * Decodes the image subsampled by a power of two so that its larger side is at most size.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context, int size) throws FileNotFoundException, IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		// The first pass reads only the size. The stream is used up, so it is opened again below.
		BitmapFactory.decodeStream(in, null, o);
		in.close();
		int scale = 1;
		// For example, a larger side of 3264 with size 800 steps through 1632, 816 and 408, so the
		// scale is 8. The result can end up well under size.
		while (Math.max(o.outWidth, o.outHeight) / scale > size) {
			scale *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
		in.close();
		return bitmap;
	}

	/**
	 * Reverse geocoding: the first formatted_address for the position, or null. Blocks.
	 */
	public static String getAddressFromGPSData(double lat, double lng, HttpRetriever retriever) {
		try {
			// Any failure, whether network, malformed JSON or a missing key, also ends in null,
			// like an empty result list.
			JSONArray results = new JSONObject(retriever.retrieve(GEOCODE_URL + "?latlng=" + lat + "," + lng)).getJSONArray("results");
			if (results.length() > 0) {
				return results.getJSONObject(0).getString("formatted_address");
			}
		} catch (Exception e) {
			if (Preferences.DEBUG) {
				Log.e(TAG, "reverse geocoding", e);
			}
		}
		return null;
	}

	/**
	 * Geocoding answer for the address; an empty object when the lookup fails. Blocks.
	 */
	public static JSONObject getLocationInfo(String address) {
		try {
			// The address is percent-encoded with Uri.encode. The empty object returned on failure
			// makes getLatLong return null.
			return new JSONObject(new HttpRetriever().retrieve(GEOCODE_URL + "?address=" + Uri.encode(address)));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * The position of the first result, or null when there is none.
	 */
	public static My2Location getLatLong(JSONObject obj) {
		try {
			// An empty results array or any missing key throws JSONException, which is caught
			// below.
			JSONObject location = obj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
			My2Location loc = new My2Location();
			loc.latitude = location.getDouble("lat");
			loc.longitude = location.getDouble("lng");
			return loc;
		} catch (JSONException e) {
			return null;
		}
	}
}
