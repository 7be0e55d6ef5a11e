/*
 * Robolectric tests of the account flows against the stub server: launch with and without a stored
 * key, login, registration with camera and gallery photos, GCM registration and pushed
 * notifications, settings, and the sliding menu. Tests drive screens by clicking views and read
 * the next started activity or service from shadows. waitFor runs the main looper until background
 * requests land. Local state is checked in the default preferences through pref, and server
 * effects through the stub server's key, token, user and request records.
 */
package com.cylatra.android.basenotifierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatra.android.anandtirth.GCMIntentService;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4, 17 and 18: launch, login, register, GCM, settings and the sliding menu. */
public class AccountTest extends AppTest {

	/**
	 * Returns null when the key is absent, which the tests use to assert that a key was never
	 * stored or was cleared.
	 */
	private String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs the GCM service on the next intent the app started at it. */
	private void runGcmService() {
		// getNextStartedService consumes the intent, so each call handles the following start; the
		// assertion fails if that start is not aimed at the GCM service.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// The service is built from that exact intent and started by hand, with flags 0 and start
		// id 1.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** Pushes a message as GCM does, a RECEIVE intent at the app's service; returns the notifications shown. */
	private List<Notification> push(String message) throws Exception {
		// The RECEIVE action with a message extra mimics a GCM delivery, and the explicit class
		// name aims it at the app's service.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
		push.setClassName(app, GCMIntentService.class.getName());
		final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1).get();
		// Notifications are read only after the service has stopped itself.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// Returns every notification the manager holds, so a count covers all pushes of the test
		// so far, not just this one.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void launchWithoutKeyOpensLogin() throws Exception {
		// setup runs create, start and resume. Without a stored key the launcher finishes itself,
		// and waitFor lets that work run on the looper.
		final Activity launcher = Robolectric.buildActivity(LauncherActivityNew.class).setup().get();
		waitFor(() -> launcher.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextActivity(launcher).getComponent().getClassName());
		// After launch, places_text holds "Places", so config values reach the preferences before
		// login.
		assertEquals("Places", pref("places_text"));
	}

	@Test
	public void launchWithKeyRegistersGcmAndOpensMessages() throws Exception {
		// signIn stores key-1 for user 1 both on the server and in the preferences, so the
		// launcher routes to the message list.
		signIn();
		final Activity launcher = Robolectric.buildActivity(LauncherActivityNew.class).setup().get();
		waitFor(() -> launcher.isFinishing());
		assertEquals(MessageListActivity.class.getName(), nextActivity(launcher).getComponent().getClassName());
		// GCM: the registration id reaches the app's service, which sends it to the server.
		runGcmService();
		// The token for user 1 appears on the server only once the service's request completes,
		// and it must equal the locally stored token.
		waitFor(() -> server.tokens().get(1L) != null);
		assertEquals(server.tokens().get(1L), pref("registration_token"));
	}

	@Test
	public void pushedMessageBecomesNotificationWithSettings() throws Exception {
		// Sound off and vibrate on must give a notification whose defaults are exactly
		// DEFAULT_VIBRATE.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound", false).putBoolean("vibrate", true).commit();
		// Registering puts push in its on state; the settings test shows that pushes are dropped
		// while unregistered.
		GCMRegistrar.register(app, GCMIntentService.SENDER_ID);
		List<Notification> shown = push("New offer");
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		// Only the end of the ticker is checked, so any prefix the app adds is allowed.
		assertTrue(n.tickerText.toString().endsWith("New offer"));
	}

	@Test
	public void loginStoresKeyAndOpensMessages() throws Exception {
		// launch stores the config without a key, so login starts signed out.
		launch();
		final LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.btn_login).performClick();
		// A click with empty fields is rejected with the email error dialog.
		assertEquals(getString(R.string.error_email), latestDialogMessage());
		type(login, R.id.edit_email, "demo@example.com");
		type(login, R.id.edit_password, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The stub server rejects the wrong password, and its message appears as a dialog once the
		// background request finishes.
		waitFor(() -> "Invalid email or password".equals(latestDialogMessage()));
		type(login, R.id.edit_password, "secret");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing());
		// The key saved under X-AUTH-KEY must map to user id 1 on the server.
		assertEquals(1L, (long) server.keys().get(pref("X-AUTH-KEY")));
		assertEquals(MessageListActivity.class.getName(), nextActivity(login).getComponent().getClassName());
	}

	@Test
	public void registerFromLoginWithGalleryPhoto() throws Exception {
		launch();
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.btn_register).performClick();
		Intent toRegister = nextActivity(login);
		// The controller is kept so the same screen can be recreated later, as happens while the
		// camera app is in front.
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup();
		RegisterActivity first = controller.get();
		type(first, R.id.edit_email, "new@example.com");
		type(first, R.id.edit_password, "pw");
		first.findViewById(R.id.btn_submit).performClick();
		// Email and password alone fail on the missing name.
		assertEquals(getString(R.string.error_name), latestDialogMessage());
		type(first, R.id.edit_name, "Mir\u0101");
		type(first, R.id.edit_city, "Pune");
		type(first, R.id.edit_occupation, "Chef");
		// a photo from the camera, while the screen is recreated behind the camera app
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		first.findViewById(R.id.user_image).performClick();
		// Item 1 of the chooser is the camera; item 0 is the gallery, as pickGalleryPhoto uses.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The camera intent carries its output file in EXTRA_OUTPUT, and writing a PNG there does
		// what a camera app would.
		Uri capture = nextActivity(first).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePhoto(new java.io.File(capture.getPath()));
		// recreate destroys and rebuilds the activity, so the result reaches a new instance that
		// must still find the photo file.
		final RegisterActivity register = controller.recreate().get();
		// The result is delivered with no data intent, as a camera writing to EXTRA_OUTPUT may
		// return it.
		register.onActivityResult(Constants.CAMERA_PHOTO, Activity.RESULT_OK, null);
		assertTrue(((android.widget.ImageView) register.findViewById(R.id.user_image)).getDrawable() instanceof BitmapDrawable);
		// a reply without a key is shown, and nothing is stored
		answerEveryRequestWith(200, "{\"success\":0,\"error\":\"Email already registered\"}");
		register.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "Email already registered".equals(latestDialogMessage()));
		assertEquals(null, pref("X-AUTH-KEY"));
		assertFalse(register.isFinishing());
		// Points the app back at the stub server for the rest of the test; the faulty server keeps
		// running until stopServer.
		HttpUtils.BASE_URL = server.baseUrl();
		// privacy policy from the server
		register.findViewById(R.id.privacy_policy).performClick();
		// Waits for the dialog showing the server's privacy text; the null check covers the moment
		// before any dialog exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && latestDialogMessage().startsWith("We keep your name"));
		// photo from the gallery
		pickGalleryPhoto(register, R.id.user_image);
		register.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The last user stored by the server is the one just registered.
		JsonObject user = server.users().get(server.users().size() - 1);
		assertEquals("new@example.com", user.get("email").getAsString());
		assertEquals("Mir\u0101", user.get("name").getAsString());
		// The uploaded photo is recorded as a path under /uploads/.
		assertTrue(user.getAsJsonObject("image").get("main").getAsString().startsWith("/uploads/"));
		// The key saved locally must map on the server to the new user's id.
		assertEquals(server.keys().get(pref("X-AUTH-KEY")), (Long) user.get("id").getAsLong());
		// back on login, RESULT_OK opens the startup screen
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
		assertEquals(MessageListActivity.class.getName(), nextActivity(login).getComponent().getClassName());
	}

	@Test
	public void settingsSaveUnderTheKeysTheAppReads() throws Exception {
		signIn();
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		// Push is on by default.
		assertTrue(((CheckBox) settings.findViewById(R.id.check_push)).isChecked());
		settings.findViewById(R.id.check_push).performClick();
		settings.findViewById(R.id.check_both).performClick();
		// check_push writes PUSH_NOTIFICATION and check_both writes "both".
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.PUSH_NOTIFICATION, true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("both", false));
		// push off: unregistered, a pushed message is dropped
		runGcmService();
		assertTrue(push("Dropped").isEmpty());
		// push on again: a new token reaches the server, and pushed messages show
		settings.findViewById(R.id.check_push).performClick();
		runGcmService();
		waitFor(() -> server.tokens().get(1L) != null);
		// The server must hold the same id that GCMRegistrar now reports.
		assertEquals(GCMRegistrar.getRegistrationId(app), server.tokens().get(1L));
		assertEquals(1, push("Back on").size());
		// The menu's settings indicator is visible on this screen.
		assertEquals(View.VISIBLE, settings.getSlidingMenu().findViewById(R.id.indicator_settings).getVisibility());
	}

	@Test
	public void slidingMenuOpensScreensSharesAndLogsOut() throws Exception {
		signIn();
		final AboutActivity about = start(AboutActivity.class, new Intent());
		View menu = about.getSlidingMenu();
		assertEquals("My Places", ((TextView) menu.findViewById(R.id.my_places)).getText().toString());
		// entries and screens are parallel arrays: clicking entries[i] must start screens[i].
		int[] entries = { R.id.messages, R.id.places, R.id.add_places, R.id.my_places, R.id.suggestions, R.id.settings };
		Class<?>[] screens = { MessageListActivity.class, PlacesActivity.class, AddPlacesActivity.class,
				MyPlacesActivity.class, SuggestionsActivity.class, SettingsActivity.class };
		for (int i = 0; i < entries.length; i++) {
			menu.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), nextActivity(about).getComponent().getClassName());
		}
		menu.findViewById(R.id.share_app).performClick();
		Intent share = nextActivity(about);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text contains the store link built from the package name.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
		// without a stored share string the link alone is shared
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("market_share_string").commit();
		menu.findViewById(R.id.share_app).performClick();
		assertTrue(nextActivity(about).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.indicator_share_app).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.indicator_info).getVisibility());
		// Logout clears the key and opens login at once, while the server logout request and a
		// started service follow.
		menu.findViewById(R.id.logout).performClick();
		assertEquals(null, pref("X-AUTH-KEY"));
		assertEquals(LoginActivity.class.getName(), nextActivity(about).getComponent().getClassName());
		assertTrue(about.isFinishing());
		waitFor(() -> server.requests().contains("GET /api/logout"));
		// A service start remains after logout; only its presence is checked.
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	private String getString(int id) {
		return app.getString(id);
	}

	/** The media provider's scan, which Android asks for a camera intent's file: address; it answers with that address. */
	public static class MediaScan extends android.content.ContentProvider {
		@Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return out;
		}
		/**
		 * onCreate returns true so the provider counts as loaded; the other operations answer null
		 * or 0, since only call is used.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}
}
