/*
 * Base for the app's screens that share one sliding side menu and a custom action bar. onCreate
 * loads the Config, attaches menu_layout as the behind view, then sets up the bar and the menu.
 * The concrete subclass, found with instanceof, decides the bar title, which extra bar buttons
 * show and which menu indicator is lit. Menu items that lead to screens either just toggle the
 * menu, when the current activity already is that screen, or start it with
 * FLAG_ACTIVITY_CLEAR_TOP; share, update and logout act directly. Several titles and menu labels
 * come from default SharedPreferences keys rather than resources.
 */
package com.cylatra.android.basenotifierapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gcm.GCMRegistrar;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.cylatra.android.basenotifierapp.data.Config;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.util.AppUtil;

public abstract class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

	/**
	 * Config for this context, set in onCreate before any other setup and left for subclasses to
	 * use; it is null until this onCreate has run.
	 */
	protected Config mConfig;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs first so the parent's sliding-menu setup is done before setBehindContentView and
		// getSlidingMenu are used below.
		super.onCreate(savedInstanceState);
		mConfig = Config.getConfig(this);
		// The behind view must be in place before initSlidingMenu, which looks up every menu item
		// and indicator through getSlidingMenu().findViewById.
		setBehindContentView(R.layout.menu_layout);
		// The bar is set up here; its custom view holds the btn_menu button that opens and closes
		// this menu.
		initActionBar();
		initSlidingMenu();
	}

	private void initActionBar(){

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.app_actionbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// setDisplayOptions with only DISPLAY_SHOW_CUSTOM turns off every other display option,
		// including the default title and home, so only the custom view is shown.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_btn_normal));
		// Runs after setCustomView so the title and button views from app_actionbar can be found
		// with findViewById.
		setActionBarTitle();
		// The bar's menu button toggles the side menu: it opens it when closed and closes it when
		// open.
		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getSlidingMenu().toggle();
			}

		});
	}


	/**
	 * The first matching instanceof branch picks the title and the visibility of btn_add and
	 * delim2. The suggestions, places, add place and my places titles come from default
	 * SharedPreferences under the same keys the menu labels use, and are null when a key is
	 * absent. Only PlacesActivity shows btn_add and delim2, and PlaceDetailActivity clears the
	 * title and shows delim3. A subclass not named here keeps whatever the layout defines.
	 */
	private void setActionBarTitle(){
		if(this instanceof AboutActivity){
			((TextView)findViewById(R.id.title)).setText(getString(R.string.about));
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
		}else if(this instanceof SettingsActivity){
			((TextView)findViewById(R.id.title)).setText(getString(R.string.settings));
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
		}else if(this instanceof MessageListActivity){
			((TextView)findViewById(R.id.title)).setText(getString(R.string.messages));
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
		}else if(this instanceof SuggestionsActivity){
			String suggestions_text = PreferenceManager.getDefaultSharedPreferences(this).getString("suggestions_text", null);
			((TextView)findViewById(R.id.title)).setText(suggestions_text);
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
		}else if(this instanceof PlacesActivity){
			String places_text = PreferenceManager.getDefaultSharedPreferences(this).getString("places_text", null);
			((TextView)findViewById(R.id.title)).setText(places_text);
			findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
			findViewById(R.id.delim2).setVisibility(View.VISIBLE);
		}else if(this instanceof AddPlacesActivity){
			String add_place_text = PreferenceManager.getDefaultSharedPreferences(this).getString("add_place_text", null);
			((TextView)findViewById(R.id.title)).setText(add_place_text);
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
		}else if(this instanceof MyPlacesActivity){
			String my_place_text = PreferenceManager.getDefaultSharedPreferences(this).getString("my_places_text", null);
			((TextView)findViewById(R.id.title)).setText(my_place_text);
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
		}else if(this instanceof PlaceDetailActivity){
			((TextView)findViewById(R.id.title)).setText("");
			findViewById(R.id.btn_add).setVisibility(View.GONE);
			findViewById(R.id.delim2).setVisibility(View.GONE);
			// Only this branch touches delim3; every other screen leaves it as the layout sets it.
			findViewById(R.id.delim3).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Sets the menu offset, lights the indicator for the current screen, fills four menu labels
	 * from default SharedPreferences and attaches a click listener to each menu item. The
	 * preference keys are the same ones setActionBarTitle reads, so renaming a key means changing
	 * both places.
	 */
	private void initSlidingMenu(){
		// The behind offset is how much of the content stays visible while the menu is open; here
		// it comes from AppUtil.getDipValue(50, this).
		getSlidingMenu().setBehindOffset(AppUtil.getDipValue(50, this));
		initMenuIndicators();
		// Labels are read once here, so if a key changes later the menu keeps the old text until
		// the activity is created again.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String suggestions_text = preferences.getString("suggestions_text", null);
		((TextView)getSlidingMenu().findViewById(R.id.suggestions)).setText(suggestions_text);
		String places_text = preferences.getString("places_text", null);
		((TextView)getSlidingMenu().findViewById(R.id.places)).setText(places_text);
		String add_place_text = preferences.getString("add_place_text", null);
		((TextView)getSlidingMenu().findViewById(R.id.add_places)).setText(add_place_text);
		String my_places_text = preferences.getString("my_places_text", null);
		((TextView)getSlidingMenu().findViewById(R.id.my_places)).setText(my_places_text);
		// Each screen item follows one rule: if this activity already is that screen, a tap only
		// toggles the menu, so the same screen is not launched again; otherwise the matching show
		// method starts it.
		getSlidingMenu().findViewById(R.id.messages).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof MessageListActivity))
					showMessageListActivity();
				else
					getSlidingMenu().toggle();
			}

		});

		getSlidingMenu().findViewById(R.id.suggestions).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof SuggestionsActivity))
					showSuggestionActivity();
				else
					getSlidingMenu().toggle();
			}

		});
		
		getSlidingMenu().findViewById(R.id.places).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof PlacesActivity))
					showPlacesActivity();
				else
					getSlidingMenu().toggle();
			}

		});
		
		// The share item lights its own indicator, then sends a plain-text ACTION_SEND intent. Its
		// text is the market_share_string preference with %s replaced by this package's store
		// link.
		getSlidingMenu().findViewById(R.id.share_app).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				updateShareAppMenuIndicator();
				String market_url = "https://play.google.com/store/apps/details?id="+getPackageName();
				// Without a stored share string the text is the store link alone.
				String marketShareString=PreferenceManager.getDefaultSharedPreferences(BaseSlidingFragmentActivity.this).getString("market_share_string","%s");
				String share_text_android_market=String.format(marketShareString,market_url);
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				// Add data to the intent, the receiving app will decide
				// what to do with it.
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(getApplicationInfo().labelRes) + " Application");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share_text_android_market);

				startActivity(shareIntent);
			}

		});

		// The update item lights its own indicator and opens this package's store page with
		// ACTION_VIEW; the current activity stays open behind it.
		getSlidingMenu().findViewById(R.id.update_app).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				updateAppMenuIndicator();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
			}

		});

		getSlidingMenu().findViewById(R.id.add_places).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof AddPlacesActivity))
					showAddPlacesActivity();
				else
					getSlidingMenu().toggle();
			}

		});

		getSlidingMenu().findViewById(R.id.my_places).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof MyPlacesActivity))
					showMyPlacesActivity();
				else
					getSlidingMenu().toggle();
			}

		});

		getSlidingMenu().findViewById(R.id.settings).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof SettingsActivity))
					showSettingsActivity();
				else
					getSlidingMenu().toggle();
			}

		});


		// Logout sends a GET to /api/logout through the shared NotifyMeHttpClient and unregisters
		// from GCM. It then removes the stored GCM token, X-AUTH-KEY and push-notification flag,
		// finishes this screen and opens LoginActivity.
		getSlidingMenu().findViewById(R.id.logout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AsyncHttpClient httpClient = NotifyMeHttpClient.getInstance(BaseSlidingFragmentActivity.this);
				Bundle requestparams = new Bundle();
				String url = HttpUtils.getUri(HttpUtils.stagingOrProdURL(false), "/api/logout", -1, requestparams, false).toString();
				// With a null response handler the reply is ignored, and the local logout below
				// goes ahead whether or not the server call succeeds.
				httpClient.get(url, null);
				GCMRegistrar.unregister(BaseSlidingFragmentActivity.this);	
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseSlidingFragmentActivity.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove(Constants.GCM_REGISTRATION_TOKEN);
				editor.remove("X-AUTH-KEY");
				editor.remove(Constants.PUSH_NOTIFICATION);
				// commit writes the removals synchronously, so they are stored before
				// LoginActivity is started.
				editor.commit();
				finish();
				Intent loginActivity = new Intent(BaseSlidingFragmentActivity.this, LoginActivity.class);
				// CLEAR_TOP finishes any activities above an existing LoginActivity in this task
				// and brings it forward; if there is none, a new one starts.
				loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginActivity);
			}

		});
		
		getSlidingMenu().findViewById(R.id.info).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!(BaseSlidingFragmentActivity.this instanceof AboutActivity))
					showAboutActivity();
				else
					getSlidingMenu().toggle();
			}

		});

	}

	/**
	 * Marks the share item as current by hiding seven indicators and showing only
	 * indicator_share_app; updateAppMenuIndicator does the same for indicator_update_app.
	 */
	private void updateShareAppMenuIndicator(){
		getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.VISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
	}
	
	private void updateAppMenuIndicator(){
		getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
		getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the indicator for the matched screen and hides the other seven. The first matching
	 * instanceof branch wins, so a subclass of two listed types gets only the earlier branch.
	 * MyPlacesActivity hides all eight, and a screen not named here, such as PlaceDetailActivity,
	 * keeps the layout's defaults.
	 */
	private void initMenuIndicators(){
		if(this instanceof AboutActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof SettingsActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof MessageListActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof SuggestionsActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof PlacesActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof AddPlacesActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof AboutActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.VISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}else if(this instanceof MyPlacesActivity){
			getSlidingMenu().findViewById(R.id.indicator_settings).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_messages).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_suggestions).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_info).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_add_places).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_share_app).setVisibility(View.INVISIBLE);
			getSlidingMenu().findViewById(R.id.indicator_update_app).setVisibility(View.INVISIBLE);
		}

	}


	/**
	 * Each show method starts its screen with FLAG_ACTIVITY_CLEAR_TOP. Going back to a screen
	 * already in the task closes the activities above it rather than stacking another copy on top.
	 * setFlags replaces any flags the intent already had.
	 */
	private void showMessageListActivity(){
		Intent messageListActivity = new Intent(BaseSlidingFragmentActivity.this, MessageListActivity.class);
		messageListActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(messageListActivity);
	}

	private void showSettingsActivity(){
		Intent settingsActivity = new Intent(BaseSlidingFragmentActivity.this, SettingsActivity.class);
		settingsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(settingsActivity);
	}

	private void showSuggestionActivity(){
		Intent suggestionsActivity = new Intent(BaseSlidingFragmentActivity.this, SuggestionsActivity.class);
		suggestionsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(suggestionsActivity);
	}
	private void showPlacesActivity(){
		Intent placesActivity = new Intent(BaseSlidingFragmentActivity.this, PlacesActivity.class);
		placesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(placesActivity);
	}

	private void showAddPlacesActivity(){
		Intent addPlaces = new Intent(BaseSlidingFragmentActivity.this, AddPlacesActivity.class);
		addPlaces.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(addPlaces);
	}
	private void showMyPlacesActivity(){
		Intent myPlacesActivity = new Intent(BaseSlidingFragmentActivity.this, MyPlacesActivity.class);
		myPlacesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myPlacesActivity);
	}
	private void showAboutActivity(){
		Intent aboutActivity = new Intent(BaseSlidingFragmentActivity.this, AboutActivity.class);
		aboutActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(aboutActivity);
	}
}
