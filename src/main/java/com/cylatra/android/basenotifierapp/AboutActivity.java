/*
 * Shows the publisher's About screen. It requests /api/about, parses the JSON into a Publisher on
 * a background thread, saves it as the single row of the "publisher" table and fills the views. If
 * the request fails, it falls back to the stored row. The screen then shows the last fetched data,
 * or layout defaults if nothing was ever stored. A progress dialog covers the request, and both
 * callbacks dismiss it.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cylatra.android.basenotifierapp.data.DbAdapter;
import com.cylatra.android.basenotifierapp.data.Publisher;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.widget.AppProgressDialog;

public class AboutActivity extends BaseSlidingFragmentActivity {

	private static final String TAG = "LoginActivity";
	private LocalBroadcastManager mBroadcastManager;
	private DbAdapter mDatabase;
	private Dialog mPg;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.about);

		mDatabase = new DbAdapter(this);
		// The banner asset path comes from mConfig, which is inherited from the base activity.
		Bitmap bitmap = AppUtil.getBitmapFromAssets(this, mConfig.getLoginBanner());
		((ImageView) findViewById(R.id.logo)).setImageDrawable(new BitmapDrawable(getResources(),
				bitmap));
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("about");

		getAbout();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private void getAbout() {
		// The dialog is kept in a field so that whichever callback runs can dismiss it.
		mPg = AppProgressDialog.show(AboutActivity.this);

		Bundle paramsBundle = new Bundle();

		WebServiceNew.sendRequest(AboutActivity.this, "get", "/api/about", paramsBundle,
				new WebServiceNew.ResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						// The dialog is dismissed before parsing starts, so it is gone while the
						// background task runs.
						new ParseAboutResponse().execute(response);

					}

					@Override
					public void onFailure(Throwable e, String content) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}

						// Only the first stored row is used. With an empty table makeupScreen is
						// skipped, and the views keep their layout contents.
						Cursor cur = mDatabase.getAll("publisher");
						if (cur.moveToFirst()) {
							Publisher publisher = new Publisher(cur);
							makeupScreen(publisher);

						}
						// The cursor is closed whether or not a row was found.
						cur.close();

						if (Preferences.DEBUG) {
							Log.i(TAG, "Error::" + content);
						}

					}
				});
	}

	/**
	 * Show error dialog
	 */
	private void showErrorDialog(String msg) {
		// The progress dialog is dismissed first so the alert doesn't appear alongside it.
		if (mPg != null && mPg.isShowing()) {
			mPg.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Parsing runs in doInBackground off the UI thread, while onPostExecute runs on the UI thread
	 * and does the database write and view updates.
	 */
	private class ParseAboutResponse extends AsyncTask<String, Void, Publisher> {

		@Override
		protected Publisher doInBackground(String... params) {
			String response = params[0];
			Gson gson = new Gson();

			// Gson maps JSON keys onto Publisher fields by name. Keys missing from the response
			// leave those fields at their defaults, and makeupScreen checks the getters for null.
			Publisher publisher = gson.fromJson(response, Publisher.class);

			return publisher;
		}

		@Override
		protected void onPostExecute(Publisher result) {
			super.onPostExecute(result);

			// The table is kept to one row: if it is empty the result is inserted, otherwise the
			// first row is updated by its _id. For example, an existing row with _id 3 is
			// overwritten instead of a second row being added.
			Cursor cur = mDatabase.getAll("publisher");
			if (cur.getCount() == 0) {
				mDatabase.create("publisher", result.getValues());

			} else {
				cur.moveToFirst();
				int id = cur.getInt(cur.getColumnIndex("_id"));
				mDatabase.update("publisher", id, result.getValues());
			}
			cur.close();
			// The screen is filled from the parsed object, not from the row just written.
			makeupScreen(result);

		}

	}

	/**
	 * Each of address, phone, email and website either fills its TextView or, when null, hides
	 * both its label and its layout. Name and description are set unconditionally.
	 */
	private void makeupScreen(Publisher publisher) {
		if (null != publisher.getAddress()) {
			((TextView) findViewById(R.id.address)).setText(publisher.getAddress());
		} else {

			findViewById(R.id.label_address).setVisibility(View.GONE);
			findViewById(R.id.layout_address).setVisibility(View.GONE);
		}
		if (null != publisher.getPhone()) {
			((TextView) findViewById(R.id.phone)).setText(publisher.getPhone());
		} else {

			findViewById(R.id.label_phone).setVisibility(View.GONE);
			findViewById(R.id.layout_phone).setVisibility(View.GONE);
		}
		if (null != publisher.getEmail()) {
			((TextView) findViewById(R.id.email)).setText(publisher.getEmail());
		} else {

			findViewById(R.id.label_email).setVisibility(View.GONE);
			findViewById(R.id.layout_email).setVisibility(View.GONE);
		}
		if (null != publisher.getWebsite()) {
			((TextView) findViewById(R.id.website)).setText(publisher.getWebsite());
		} else {

			findViewById(R.id.label_website).setVisibility(View.GONE);
			findViewById(R.id.layout_website).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.name)).setText(publisher.getName());
		((TextView) findViewById(R.id.desc)).setText(publisher.getDesc());

	}
}
