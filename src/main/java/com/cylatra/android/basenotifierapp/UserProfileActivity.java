/*
 * Requests the subscriber once on create and, from the callback, fills the name, city and
 * occupation views. When the reply has an image, it also loads the profile picture.
 */
package com.cylatra.android.basenotifierapp;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.widget.MImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the profile of the subscriber given by the "sub_id" extra, from /api/subscriber/ID.
 */
public class UserProfileActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		getSupportActionBar().hide();
		// A missing extra gives -1, which is still sent, so the path becomes /api/subscriber/-1.
		long id = getIntent().getLongExtra("sub_id", -1);
		// params is null, so the GET goes out with no query string; when offline, onFailure runs
		// before sendRequest returns.
		WebServiceNew.sendRequest(this, "get", "/api/subscriber/" + id, null, new WebServiceNew.ResponseHandler() {

			@Override
			public void onSuccess(String response) {
				try {
					// optString gives "" for a missing key, so absent fields blank their views
					// instead of throwing; a body that is not a JSON object lands in the catch.
					JSONObject json = new JSONObject(response);
					((TextView) findViewById(R.id.name)).setText(json.optString("name"));
					((TextView) findViewById(R.id.city)).setText(json.optString("city"));
					((TextView) findViewById(R.id.occupation)).setText(json.optString("occupation"));
					// thumb is a server path, so it is prefixed with the base URL; getString
					// throws when thumb is missing, which skips the picture after the text is set.
					JSONObject image = json.optJSONObject("image");
					if (image != null) {
						MImageLoader.displayImage(UserProfileActivity.this, HttpUtils.stagingOrProdURL(true) + image.getString("thumb"),
								(ImageView) findViewById(R.id.profile_image), R.drawable.profile_placeholder);
					}
				} catch (JSONException e) {
					// A malformed reply leaves the views as laid out and shows no dialog.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				// content may be the no_connection text or a body such as {"error":"..."}, of
				// which showErrorDialog shows only the error text.
				AppUtil.showErrorDialog(content, UserProfileActivity.this);
			}
		});
	}
}
