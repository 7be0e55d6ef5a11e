package com.cylatra.android.basenotifierapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.cylatra.android.basenotifierapp.data.Config;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief This class generates the splash screen for the application. The banner for this is taken from config.
 *        This class consists of a image view which implements the animation. This class is also responsible for loading the config 
 *        from assets folder 
 */
public class LauncherActivityNew extends Activity {

	private Animation mFadeIn;
	private Config mConfig;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request to hide the title for a full-screen splash
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the content view
		setContentView(R.layout.splash_screen);
		// loadConfig returns null on an IOException, so the next line would throw.
		mConfig = loadConfig();
		// Must run before any GCMRegistrar.register call, which passes this sender ID.
		GCMIntentService.SENDER_ID = mConfig.getGcmSenderId();
		Bitmap splash_bitmap = AppUtil.getBitmapFromAssets(this, mConfig.getSplashImage());
		//Get the banner image from config and display it
		ImageView app_banner = (ImageView) findViewById(R.id.image_banner);
		app_banner.setImageDrawable(new BitmapDrawable(getResources(), splash_bitmap));
		//Introduce fade in animation
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		app_banner.startAnimation(mFadeIn);

		// The listener is attached after the banner animation starts; the same Animation also
		// drives the logo, so onAnimationEnd may fire once per view and start the app twice.
		mFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			//On animation end, perform the actual service startup for the application
			@Override
			public void onAnimationEnd(Animation animation) {

				final Handler handler = new Handler();
				final Timer t = new Timer();
				// The timer thread cannot touch the UI, so the Handler created on the main thread
				// runs startApp and finish there, 1600 ms after the fade ends.
				t.schedule(new TimerTask() {
					public void run() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								startApp(); 
								finish();
							}
						});
						// The single task is done, so its timer thread ends too.
						t.cancel();
					}
				}, 1600);
			}
		});
		ImageView mobi_image = (ImageView) findViewById(R.id.cylatra_logo);
		mobi_image.startAnimation(mFadeIn);
	}

	/**
	 * @brief Selects the screen needed at startup
	 */
	protected void startApp() {

		// Check if authentication token is fetched
		String user_key = SharedPreferencesUtil.getSharedPreferencesString(getApplicationContext(), 
				"X-AUTH-KEY", null);

		// Without a stored X-AUTH-KEY the user goes to login and GCM registration is skipped.
		if (user_key == null) {
			// If user key is not present, start new activity
			// LoginActivity
			Intent i = new Intent(LauncherActivityNew.this, LoginActivity.class);
			startActivity(i);
		} else {
			//If user key is present, check if gcm registration token is present
			loadGCMid();
			Intent i;
			// User key present, start appropriate activity
			if(mConfig.getStartupScreen() == null || !mConfig.getStartupScreen().equals("places")) {
				i = new Intent(LauncherActivityNew.this,MessageListActivity.class);
			} else {
				i = new Intent(LauncherActivityNew.this, PlacesActivity.class);
			} 
			startActivity(i);
		}
	}

	/**
	 * @return config file
	 * @brief loads the config file based on JSON in assets folder
	 */
	private Config loadConfig() {
		Config config;
		try {
			InputStream is = getAssets().open("config.json");
			// available() is treated as the full asset length, and a single read() is assumed to
			// fill the buffer.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string
			String json = new String(buffer);
			Log.d("LauncherActivityNew", "JSON: "+json);

			Gson gson = new Gson();
			config = gson.fromJson(json, Config.class);
			// Also persists the parsed config so other screens can read it from shared
			// preferences.
			config.saveConfig(this); //Save the config loaded from JSON to SharedPreference
		}
		catch (IOException e) {
			config = null;
		}
		return config;
	}

	/**
	 * 
	 * @brief checks if the GCM Registration token for the device is present, if not, then makes a GCM Registration call 
	 *        and then a HTTP Post call to save the GCM registration token
	 */
	public void loadGCMid(){

		boolean firstTimeLoading = SharedPreferencesUtil.getSharedPreferencesBoolean(getApplicationContext(),"first_loading",true);
		if(firstTimeLoading)
		{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);

			// An empty ID means the device is not registered; the token arrives later in
			// GCMIntentService.onRegistered.
			if (regId.equals("")) {
				GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
			} else {
				Log.v("LauncherActivity", "Already registered");
				//Check if app version has changed and re register if there is a change
				try {
					// Defaults to 1, so any build with versionCode above 1 re-registers once and
					// then stores its version.
					int prev_version = SharedPreferencesUtil.getSharedPreferencesInt(this, "prev_version", 1);
					int current_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					if(Preferences.DEBUG) {
						Log.d("PREVIOUS VERSION", ""+prev_version);
						Log.d("CURRENT VERSION", ""+current_version);
					}
					// Re-registers only when the version increases; a downgrade keeps the old
					// stored value.
					if(current_version > prev_version) {
						GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
						SharedPreferencesUtil.putSharedPreferencesInt(this, "prev_version", current_version);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			
			Log.v("LauncherActivity", "Already registered");
			//Check if app version has changed and re register if there is a change
			try {
				int prev_version = SharedPreferencesUtil.getSharedPreferencesInt(this, "prev_version", 1);
				int current_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				if(Preferences.DEBUG) {
					Log.d("PREVIOUS VERSION", ""+prev_version);
					Log.d("CURRENT VERSION", ""+current_version);
				}
				if(current_version > prev_version) {
					GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
					SharedPreferencesUtil.putSharedPreferencesInt(this, "prev_version", current_version);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}		
	}
}
