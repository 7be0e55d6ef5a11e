/*
 * Shared constants: string key names, three distinct int values 1, 2 and 3, and a color value.
 * GCM_REGISTRATION_TOKEN and PUSH_NOTIFICATION are the keys removed from default SharedPreferences
 * on logout in BaseSlidingFragmentActivity.
 */
package com.cylatra.android.basenotifierapp;

public class Constants {
	public static int MAIN_COLOR = 0x59f53d;
	public static final String POSITION = "position";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	public static final String ADDRESS = "address";
	public static final String LAST_UPDATED_AT   = "last_updated_at";
	public static final String PREV_VERSION   = "prev_version";
	public static final String FIRST_LOADING  = "first_loading";
	public static final String ALL_IMAGES    =  "all_images";
	public static final String GCM_REGISTRATION_TOKEN = "registration_token";
	public static final String PUSH_NOTIFICATION = "push_notification";
	public static final String IS_MY_PLACE = "is_my_place";
	public static final int GALLERY_PHOTO = 1;
	public static final int CAMERA_PHOTO = 2;
	public static final int MAP_RESPONSE= 3;
	public static final String IMAGE_URL = "image_url" ;
    public static final String IMAGE_URI ="image_uri";
	
}
