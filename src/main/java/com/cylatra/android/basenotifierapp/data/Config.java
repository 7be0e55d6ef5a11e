/*
 * Holds the app's configuration values and round-trips them through the default SharedPreferences
 * of the given context. saveConfig writes all fourteen fields under the string constants declared
 * here, and the static getConfig reads the same keys back into a new instance, substituting a
 * default for any key never saved. Both methods must use matching keys and value types, so a field
 * added to one also needs adding to the other and to the constructor.
 */
package com.cylatra.android.basenotifierapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config {
	
	private long publisher_id;
	private String gcm_sender_id;
	private String splash_image;
	private String main_color;
	private String button_bg;
	private String login_banner;
	private boolean user_count;
	private String places_text;
	private String add_place_text;
	private String suggestions_text;
	private String market_share_string;
	private String categories_text;
	private String my_places_text;
	private String startup_screen;
	/**
	 * These constants are the SharedPreferences keys; renaming one leaves values saved under the
	 * old key unread, so getConfig would fall back to its default for that entry.
	 */
	public static final String PUBLISHER_ID = "publisher_id";
	public static final String GCM_SENDER_ID = "gcm_sender_id";
	public static final String SPLASH_IMAGE = "splash_image";
	public static final String MAIN_COLOR = "main_color";
	public static final String BUTTON_BG = "button_bg";
	public static final String LOGIN_BANNER = "login_banner";
	public static final String USER_COUNT = "user_count";
	public static final String PLACES_TEXT = "places_text";
	public static final String ADD_PLACE_TEXT = "add_place_text";
	public static final String MARKET_SHARE_STRING = "market_share_string";
	public static final String SUGGESTIONS_TEXT = "suggestions_text";
	public static final String CATEGORIES_TEXT = "categories_text";
	public static final String MY_PLACES_TEXT = "my_places_text";
	public static final String STARTUP_SCREEN = "startup_screen";
	
	/**
	 * The parameter order differs from the field order: splash_image comes before gcm_sender_id,
	 * market_share_string sits between user_count and places_text, and startup_screen comes before
	 * my_places_text, so positional calls such as the one in getConfig must follow this list, not
	 * the field list.
	 */
	public Config(long publisher_id, String splash_image,
			String gcm_sender_id, String main_color, String button_bg,
			String login_banner, boolean user_count, String market_share_string,
			String places_text, String add_place_text, String suggestions_text,
			String categories_text, String startup_screen, String my_places_text) {
		this.publisher_id = publisher_id;
		this.splash_image = splash_image;
		this.gcm_sender_id = gcm_sender_id;
		this.main_color = main_color;
		this.button_bg = button_bg;
		this.login_banner = login_banner;
		this.user_count = user_count;
		this.market_share_string = market_share_string;
		this.places_text = places_text;
		this.add_place_text = add_place_text;
		this.suggestions_text = suggestions_text;
		this.categories_text = categories_text;
		this.startup_screen = startup_screen;
		this.my_places_text = my_places_text;
	}
	public String getMarket_share_string() {
		return market_share_string;
	}
	public void setMarket_share_string(String market_share_string) {
		this.market_share_string = market_share_string;
	}
	public String getCategories_text() {
		return categories_text;
	}
	public void setCategories_text(String categories_text) {
		this.categories_text = categories_text;
	}
	
	public String getPlaces_text() {
		return places_text;
	}
	public void setPlaces_text(String places_text) {
		this.places_text = places_text;
	}
	public String getAdd_place_text() {
		return add_place_text;
	}
	public void setAdd_place_text(String add_place_text) {
		this.add_place_text = add_place_text;
	}
	public String getSuggestions_text() {
		return suggestions_text;
	}
	public void setSuggestions_text(String suggestions_text) {
		this.suggestions_text = suggestions_text;
	}
	public long getPublisherId() {
		return publisher_id;
	}
	public void setPublisherId(long publisher_id) {
		this.publisher_id = publisher_id;
	}
	public String getSplashImage() {
		return splash_image;
	}
	public void setSplashImage(String splash_image) {
		this.splash_image = splash_image;
	}
	public String getGcmSenderId() {
		return gcm_sender_id;
	}
	public void setGcmSenderId(String gcm_sender_id) {
		this.gcm_sender_id = gcm_sender_id;
	}
	
	public String getMyPlacesText() {
		return my_places_text;
	}
	public void setMyPlacesText(String my_places_text) {
		this.my_places_text = my_places_text;
	}
	public String getStartupScreen() {
		return startup_screen;
	}
	public void setStartup_screen(String startup_screen) {
		this.startup_screen = startup_screen;
	}
	public boolean isUserCount() {
		return user_count;
	}
	public void setUserCount(boolean user_count) {
		this.user_count = user_count;
	}
	public String getLoginBanner() {
		return login_banner;
	}
	public void setLoginBanner(String login_banner) {
		this.login_banner = login_banner;
	}
	
	/**
	 * Puts every field into one editor, including main_color and button_bg, which have no
	 * accessors in this class. commit applies them together and writes synchronously, so a
	 * getConfig call made right afterwards sees the new values.
	 */
	public void saveConfig(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(PUBLISHER_ID, publisher_id);
		editor.putString(GCM_SENDER_ID, gcm_sender_id);
		editor.putString(SPLASH_IMAGE, splash_image);
		editor.putString(MAIN_COLOR, main_color);
		editor.putString(BUTTON_BG, button_bg);
		editor.putString(LOGIN_BANNER, login_banner);
		editor.putBoolean(USER_COUNT, user_count);
		editor.putString(PLACES_TEXT, places_text);
		editor.putString(ADD_PLACE_TEXT, add_place_text);
		editor.putString(MARKET_SHARE_STRING, market_share_string);
		editor.putString(SUGGESTIONS_TEXT, suggestions_text);
		editor.putString(CATEGORIES_TEXT, categories_text);
		editor.putString(STARTUP_SCREEN, startup_screen);
		editor.putString(MY_PLACES_TEXT, my_places_text);
		editor.commit();
	}
	
	/**
	 * Builds a fresh Config from the stored values. Where saveConfig never ran, the result has
	 * publisher_id 0, user_count true and every string null, so callers must handle null text
	 * fields.
	 */
	public static Config getConfig(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		long publisher_id = sharedPref.getLong(PUBLISHER_ID, 0l);
		String gcm_sender_id = sharedPref.getString(GCM_SENDER_ID, null);
		String splash_image = sharedPref.getString(SPLASH_IMAGE, null);
		String main_color = sharedPref.getString(MAIN_COLOR, null);
		String button_bg = sharedPref.getString(BUTTON_BG, null);
		String login_banner = sharedPref.getString(LOGIN_BANNER, null);
		// user_count defaults to true, unlike every other field, which defaults to zero or null.
		boolean user_count = sharedPref.getBoolean(USER_COUNT, true);
		String market_share_string = sharedPref.getString(MARKET_SHARE_STRING, null);
		String places_text = sharedPref.getString(PLACES_TEXT, null);
		String add_place_text = sharedPref.getString(ADD_PLACE_TEXT, null);
		String suggestions_text = sharedPref.getString(SUGGESTIONS_TEXT, null);
		String categories_text = sharedPref.getString(CATEGORIES_TEXT, null);
		String startup_screen = sharedPref.getString(STARTUP_SCREEN, null);
		String my_places_text = sharedPref.getString(MY_PLACES_TEXT, null);
		// The arguments follow the constructor's parameter order, not the order in which the keys
		// were read.
		Config config = new Config(publisher_id, splash_image, gcm_sender_id, main_color, 
				button_bg, login_banner, user_count, market_share_string, places_text, add_place_text, suggestions_text, categories_text, startup_screen, my_places_text);
		return config;
	}
}
