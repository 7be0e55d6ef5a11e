package com.cylatra.android.basenotifierapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.cylatra.android.basenotifierapp.data.Config;
import com.cylatra.android.basenotifierapp.data.UserAuthToken;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

/**
 * Login screen: posts email and password to /api/login, stores the returned key as X-AUTH-KEY,
 * registers with GCM and opens the startup screen. New users go to RegisterActivity.
 */
public class LoginActivity extends SherlockActivity {

	/**
	 * Request code that lets onActivityResult tell RegisterActivity's result apart from any other.
	 */
	private static final int REQUEST_REGISTER = 1;
	private Config mConfig;
	private Dialog mPg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mConfig = Config.getConfig(this);
		getSupportActionBar().hide();
		((ImageView) findViewById(R.id.login_banner)).setImageBitmap(AppUtil.getBitmapFromAssets(this, mConfig.getLoginBanner()));
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
			}
		});
	}

	/**
	 * Shows one error for the first empty field, else posts the login.
	 */
	private void login() {
		String email = ((EditText) findViewById(R.id.edit_email)).getText().toString();
		String password = ((EditText) findViewById(R.id.edit_password)).getText().toString();
		if (TextUtils.isEmpty(email)) {
			AppUtil.showErrorDialog(getString(R.string.error_email), this);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			AppUtil.showErrorDialog(getString(R.string.error_password), this);
			return;
		}
		// Kept in mPg so both callbacks can dismiss it. The dialog can't be cancelled by the user,
		// so every reply path must dismiss it.
		mPg = ProgressDialog.show(this, getString(R.string.loading));
		Bundle b = new Bundle();
		b.putString("email", email);
		b.putString("passwd", password);
		// The publisher id from the config is sent as its decimal text, next to the "email" and
		// "passwd" form fields.
		b.putString("publisher_id", String.valueOf(mConfig.getPublisherId()));
		WebServiceNew.sendRequest(this, "post", "/api/login", b, new WebServiceNew.ResponseHandler() {

			@Override
			public void onSuccess(String response) {
				mPg.dismiss();
				UserAuthToken token = new Gson().fromJson(response, UserAuthToken.class);
				// A reply without a key, such as an empty body, is shown instead of stored.
				if (token == null || token.getApiKey() == null) {
					AppUtil.showErrorDialog(response, LoginActivity.this);
					return;
				}
				SharedPreferencesUtil.putSharedPreferencesString(LoginActivity.this, "X-AUTH-KEY", token.getApiKey());
				// GCMRegistrar returns "" while the device has no registration, so only the first
				// login on a device registers.
				if (GCMRegistrar.getRegistrationId(LoginActivity.this).equals("")) {
					GCMRegistrar.register(LoginActivity.this, GCMIntentService.SENDER_ID);
				}
				// startApp finishes this activity, so Back does not return to the login screen.
				startApp();
			}

			@Override
			public void onFailure(Throwable e, String content) {
				mPg.dismiss();
				// Offline failures also arrive here, with a null Throwable and the no_connection
				// text.
				AppUtil.showErrorDialog(content, LoginActivity.this);
			}
		});
	}

	/**
	 * Opens the places map when the config's startup screen is "places", else the message list.
	 */
	private void startApp() {
		startActivity(new Intent(this, "places".equals(mConfig.getStartupScreen()) ? PlacesActivity.class : MessageListActivity.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity has stored the key and registered with GCM before RESULT_OK.
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
			startApp();
		}
	}
}
