package com.cylatra.android.basenotifierapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cylatra.android.basenotifierapp.data.DatabaseHelper;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh stub server on the sample data, with the app's settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;
	protected Application app;
	private com.sun.net.httpserver.HttpServer faulty;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh server on the sample data, so changes do not carry over.
		server = StubServer.start(new File("stubs/server/sample.json"));
		HttpUtils.BASE_URL = server.baseUrl();
		// These static URLs are set again for every test, which undoes any answerEveryRequestWith
		// from an earlier test.
		AppUtil.GEOCODE_URL = server.baseUrl() + "/geocode/json";
		// Process-wide singletons outlive one test's application: start each test without them.
		setStatic(DatabaseHelper.class, "mInstance", null);
		setStatic(DatabaseHelper.class, "myWritableDb", null);
		NotifyMeHttpClient.destroy();
	}

	@After
	public void stopServer() {
		server.stop();
		// Stopped only when a test started it; a delay of 0 stops at once.
		if (faulty != null) faulty.stop(0);
	}

	/** Points the app at a faulty back end that answers every request with this status and body. */
	protected void answerEveryRequestWith(final int status, final String body) throws Exception {
		// Port 0 takes any free port; a backlog of 0 means the system default.
		faulty = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		faulty.createContext("/", x -> {
			byte[] b = body.getBytes("UTF-8");
			// For HttpServer, -1 means no body while 0 would mean chunked, so an empty body must
			// be sent as -1.
			x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			// Closing ends the exchange, and the client sees the response complete.
			x.close();
		});
		faulty.start();
		HttpUtils.BASE_URL = "http://127.0.0.1:" + faulty.getAddress().getPort();
	}

	/** Whether a wait dialog is still showing. */
	protected static boolean waiting() {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.ProgressDialog && d.isShowing()) return true;
		return false;
	}

	/** Writes a small PNG photo to the file, as a gallery or camera app would. */
	protected static File writePhoto(File photo) throws Exception {
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		// A 40x30 bitmap; PNG is lossless, so the quality of 100 has no effect.
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return photo;
	}

	/** Shows a comment row whose author has a picture, then reuses it for row 1, whose author has none. */
	protected static void assertReusedRowShowsPlaceholder(android.widget.ListView lv) throws Exception {
		final android.view.View row = lv.getAdapter().getView(0, null, lv);
		// Waits until the picture has loaded, meaning the view no longer shows the placeholder
		// resource.
		waitFor(() -> drawableRes(row, R.id.user_image) != R.drawable.profile_placeholder);
		// The row is passed as convertView, so the adapter must reset the image that was loaded
		// before.
		lv.getAdapter().getView(1, row, lv);
		org.junit.Assert.assertEquals(R.drawable.profile_placeholder, drawableRes(row, R.id.user_image));
	}

	/** The resource that an image view of the row was made from (-1 for a loaded image). */
	protected static int drawableRes(android.view.View row, int imageId) {
		// getCreatedFromResId is -1 for a drawable not built from a resource.
		return shadowOf(((android.widget.ImageView) row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, letting background requests finish, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs 20 ms of main-looper time so posted and delayed tasks run; the sleep lets
			// background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Stores the config of assets/config.json, as the launcher does before any other screen. */
	protected void launch() throws Exception {
		java.io.InputStreamReader json = new java.io.InputStreamReader(app.getAssets().open("config.json"));
		// saveConfig stores the config in the preferences the screens read.
		new com.google.gson.Gson().fromJson(json, com.cylatra.android.basenotifierapp.data.Config.class).saveConfig(app);
		json.close();
	}

	/** Launches and gives the sample user (id 1) a key. */
	protected void signIn() throws Exception {
		launch();
		server.keys().put("key-1", 1L);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("X-AUTH-KEY", "key-1").commit();
	}

	/** Clicks a button of the latest alert dialog; the dialog delivers the click through the looper. */
	protected static void clickDialogButton(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Runs the click that the dialog posted to the looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String latestDialogMessage() {
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Starts the screen with the intent as it arrives through Android, which parcels it. */
	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		android.os.Parcel parcel = android.os.Parcel.obtain();
		// A round trip through a Parcel: extras that cannot be parcelled fail here as they would
		// on a device, and the screen gets a copy.
		intent.setClass(app, type).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
	}

	protected Intent nextActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Clicks the photo view, chooses the gallery and hands back a file: image, as a gallery does. */
	protected void pickGalleryPhoto(Activity a, int photoView) throws Exception {
		a.findViewById(photoView).performClick();
		// Item 0 is the gallery.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = nextActivity(a);
		org.junit.Assert.assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = writePhoto(new File(app.getFilesDir(), "photo.png"));
		// A file: uri as the result data, as a gallery returns it.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
	}
}
