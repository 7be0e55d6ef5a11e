/*
 * Shows a swipeable gallery of the images passed in the intent and lets the user save the current
 * one to external storage. onCreate adds one pager page per image URL from the "all_images" extra
 * and opens on the "position" extra. The download button builds a file path from the last segment
 * of the image's main path and skips the download if that file already exists; otherwise it starts
 * DownloadImageAsyncTask. The task fetches and decodes the bitmap off the main thread, then its
 * completion step calls saveImageToSD and asks the media scanner to index the file. The file name
 * passes from the background step to the completion step through the field mImgName.
 */
package com.cylatra.android.basenotifierapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.widget.ImagePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PinchZoomImageActivity extends FragmentActivity {

	/**
	 * Written in doInBackground from the task's second parameter and read in onPostExecute, both
	 * for the saved file's name and for the scanned path.
	 */
	String mImgName;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinch_zoom);

		final ArrayList<Image> images = getIntent().getParcelableArrayListExtra("all_images");
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		ImagePagerAdapter fragmentAdapter = new ImagePagerAdapter(this, viewPager, indicator, false);

		// With a null or empty list no pages are added, and only the two buttons are wired.
		if(images != null && images.size() > 0){
			if(Preferences.DEBUG) Log.d("Images Size", images.size() + "");
			if(Preferences.DEBUG) Log.d("Image ", images.get(0).getUrl() + "");

			// A single image needs no page dots; INVISIBLE hides the indicator but keeps its
			// layout space.
			if(images.size() == 1){
				indicator.setVisibility(View.INVISIBLE);
			}

			for (int i = 0; i < images.size(); i++) {
				String url = images.get(i).getUrl();

				Bundle args = new Bundle();
				args.putString("image_url", url);	

				fragmentAdapter.addImage(ImagePagerAdapter.ImageFragment.class, args);
			}
			// Applied after every page is added, so the requested index exists; a missing extra
			// opens page 0.
			viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
		}

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				finish();
			}
		});


		findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				((Button)findViewById(R.id.btn_download)).setText("Downloading");
				// Disabling the button blocks repeat taps while a download runs; it is re-enabled
				// on the already-saved path below or in onPostExecute.
				findViewById(R.id.btn_download).setEnabled(false);

				Log.d("*****", images.get(viewPager.getCurrentItem()).getMain());

				// The download joins the base from HttpUtils.stagingOrProdURL(true) to the image's
				// main path, not to the getUrl value the pager pages were built from.
				String url = HttpUtils.stagingOrProdURL(true) + images.get(viewPager.getCurrentItem()).getMain();

				// The file name is the last path segment: "/media/a/b.jpg" splits into "",
				// "media", "a", "b.jpg", so imgName is "b.jpg".
				String[] urlArray = images.get(viewPager.getCurrentItem()).getMain().split("/");
				String imgName = urlArray[urlArray.length - 1];
				Log.d("IMAGE NAME", "**" + imgName);

				String path = Environment.getExternalStorageDirectory().getPath() 
						+ File.separator +getResources().getString(R.string.app_name)
						+ File.separator + imgName ;
				File file = new File(path);
				// Only the name is checked, so two images whose paths end in the same segment
				// count as one saved file; no request is made in that case.
				if(file.isFile()){
					Toast.makeText(PinchZoomImageActivity.this, "Image already saved", Toast.LENGTH_SHORT).show();
					((Button)findViewById(R.id.btn_download)).setText("Download");
					findViewById(R.id.btn_download).setEnabled(true);
					return;
				}else{
					DownloadImageAsyncTask task = new DownloadImageAsyncTask();
					// Order matters: index 0 is the URL and index 1 the file name that
					// doInBackground reads.
					task.execute(new String[]{
							url,						// 0
							imgName				// 1
					});
				}
				
			}
		});
	}

	private class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Any failure here, and a stream that decodeStream cannot turn into an image, reaches
			// onPostExecute as null, where saveImageToSD shows the error dialog.
			try {
				mImgName = params[1];

				URL url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				return myBitmap;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e){
			}
			return null;
		}
		@Override
		protected void onPostExecute(Bitmap myBitmap) {
			// The "Image saved" toast is shown only once the file is written.
			if (saveImageToSD(myBitmap, mImgName))
				Toast.makeText(PinchZoomImageActivity.this, "Image saved", Toast.LENGTH_SHORT).show();

			((Button)findViewById(R.id.btn_download)).setText("Download");
			findViewById(R.id.btn_download).setEnabled(true);


			// Asking the media scanner to scan the new file lets it show up in galleries.
			getApplicationContext().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStorageDirectory()
							+ File.separator + getResources().getString(R.string.app_name), mImgName))));
		}
	}

	/**
	 * Re-encodes as JPEG at quality 100, so the saved bytes differ from the downloaded file, and
	 * creates the app folder with mkdir, one level only. Returns whether the file was written.
	 */
	private boolean saveImageToSD(Bitmap bmp, String imgName) {

		if(bmp != null){
			FileOutputStream fos = null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The JPEG bytes are produced before any file work, so a folder or file failure below
			// does not affect encoding.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			String path = Environment.getExternalStorageDirectory().getPath() 
					+ File.separator +getResources().getString(R.string.app_name);
			File file = new File(path);
			// mkdir creates only the last folder level and its result is only logged; if the file
			// then cannot be opened, fos stays null and the method returns false.
			if(!file.isDirectory()){
				boolean b = file.mkdir();  
				Log.d("Directory Created= "+b, path);
			}
			file = new File(path, imgName);
			try { 
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} 

			// True is returned only after the write succeeds; the finally block closes the stream
			// on both the success and the failure path.
			if(fos != null){
				try {
					fos.write(bytes.toByteArray());
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// A null bitmap means the download or decode failed; no file is touched and the method
			// returns false.
			AppUtil.showErrorDialog("Downloading failed!! Please try again!!", PinchZoomImageActivity.this);
		}
		return false;
	}
}
