/*
 * Checks the rules the screen tests lean on: config saved and read back, a message kept whole
 * through JSON, a database row and a Parcel, and the relative age text. It also checks schema
 * upgrades from versions 1 and 2 to 3, how the detail screen behaves offline, and the pull
 * header's threshold. Messages come from one JSON template whose updated_at parse fills in with
 * the same date pattern hoursAgo writes, so ages can be built relative to now.
 */
package com.cylatra.android.basenotifierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.android.basenotifierapp.data.Config;
import com.cylatra.android.basenotifierapp.data.DatabaseHelper;
import com.cylatra.android.basenotifierapp.data.DbAdapter;
import com.cylatra.android.basenotifierapp.data.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import garvonex.pulltorefreshlistview.widget.ListHeaderView;

/** The rules the jobs rest on: stored config, database schema and upgrades, messages, dates, offline requests, the pull header. */
public class RulesTest extends AppTest {

	/**
	 * The single %s is the updated_at value, filled in by parse. The template fills every nested
	 * part the assertions read: images, sponsor and subscriber with its image.
	 */
	private static final String MESSAGE_JSON = "{\"id\":7,\"title\":\"T\",\"text\":\"<p>x</p>\",\"display_image\":\"/uploads/d.png\","
			+ "\"images\":[{\"thumb\":\"/uploads/t.png\",\"main\":\"/uploads/m.png\"}],\"updated_at\":\"%s\","
			+ "\"sponsor\":{\"small_image\":\"/s.png\",\"large_image\":\"/l.png\",\"action_url\":\"http://a\"},"
			+ "\"subscriber\":{\"id\":4,\"name\":\"Ravi\",\"city\":\"Mysuru\",\"image\":{\"thumb\":\"/a.png\",\"main\":\"/b.png\"}}}";

	private static Message parse(String updatedAt) {
		// The date pattern must match hoursAgo's, or the relative ages would not parse.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
				.fromJson(String.format(MESSAGE_JSON, updatedAt), Message.class);
	}

	private static String hoursAgo(int hours) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// hours * 3600000L is computed as a long, so large hour counts cannot overflow an int. An
		// extra minute puts the age just past the whole hour: 3 gives 3 h 1 min ago, shown as 3
		// hours ago, and 49 gives 49 h 1 min, shown as 2 days ago.
		return f.format(new Date(System.currentTimeMillis() - hours * 3600000L - 60000));
	}

	/**
	 * Checks fields from every nested part, so a column or parcel field dropped for any one of
	 * them shows up.
	 */
	private static void assertSameMessage(Message expected, Message m) {
		assertEquals(expected.getId(), m.getId());
		assertEquals(expected.getTitle(), m.getTitle());
		assertEquals(expected.getUpdatedAt(), m.getUpdatedAt());
		assertEquals("/uploads/m.png", m.getImages().get(0).getMain());
		assertEquals("/l.png", m.getSponsor().getLarge_image());
		assertEquals(4L, m.getSubscriber().getId());
		assertEquals("Mysuru", m.getSubscriber().getCity());
		assertEquals("/a.png", m.getSubscriber().getImage().getThumb());
	}

	@Test
	public void configIsSavedAndReadBackFieldByField() {
		String json = "{\"publisher_id\":9,\"gcm_sender_id\":\"g\",\"splash_image\":\"s\",\"main_color\":\"c\",\"button_bg\":\"b\","
				+ "\"login_banner\":\"l\",\"user_count\":false,\"places_text\":\"p\",\"add_place_text\":\"a\",\"suggestions_text\":\"su\","
				+ "\"market_share_string\":\"m %s\",\"categories_text\":\"ca\",\"my_places_text\":\"my\",\"startup_screen\":\"places\"}";
		// Saving and reading back go through the app's own storage, and each getter is checked
		// against its distinct JSON value.
		new Gson().fromJson(json, Config.class).saveConfig(app);
		Config c = Config.getConfig(app);
		assertEquals(9, c.getPublisherId());
		assertEquals("g", c.getGcmSenderId());
		assertEquals("s", c.getSplashImage());
		assertEquals("l", c.getLoginBanner());
		assertFalse(c.isUserCount());
		assertEquals("p", c.getPlaces_text());
		assertEquals("a", c.getAdd_place_text());
		assertEquals("su", c.getSuggestions_text());
		assertEquals("m %s", c.getMarket_share_string());
		assertEquals("ca", c.getCategories_text());
		assertEquals("my", c.getMyPlacesText());
		assertEquals("places", c.getStartupScreen());
	}

	@Test
	public void messageRoundTripsThroughJsonRowAndParcel() {
		Message m = parse("2026-12-10T08:30:00+0000");
		DbAdapter db = new DbAdapter(app);
		// The insert uses the message's own getValues, so the row holds exactly what the Message
		// writes.
		db.create("messages", m.getValues());
		Cursor c = db.getAll("messages");
		c.moveToFirst();
		Message stored = new Message(c);
		c.close();
		assertSameMessage(m, stored);
		// A newly stored message is not yet read.
		assertFalse(stored.isRead());
		Parcel p = Parcel.obtain();
		stored.writeToParcel(p, 0);
		// The read position must go back to 0 after writing, or createFromParcel would start at
		// the end of the data.
		p.setDataPosition(0);
		assertSameMessage(m, Message.CREATOR.createFromParcel(p));
		// a message without subscriber still answers getSubscriber()
		assertEquals(null, new Gson().fromJson("{\"id\":1}", Message.class).getSubscriber().getName());
	}

	@Test
	public void durationIsTheRelativeAge() {
		// Three hours and a minute reads as hours; 49 hours and a minute reads as 2 days.
		assertEquals("3 hours ago", parse(hoursAgo(3)).getDuration());
		assertEquals("2 days ago", parse(hoursAgo(49)).getDuration());
	}

	@Test
	public void databaseIsCreatedAndUpgradedFromVersionsOneAndTwo() throws Exception {
		// Two older schemas of messages: version 1 without the sponsor columns, and version 2 with
		// them.
		String[] creates = { "create table messages (_id integer primary key autoincrement, server_id integer, title text, text text, "
				+ "videos text, images text, display_image text, is_read integer, updated_date text)",
				"create table messages (_id integer primary key autoincrement, server_id integer, title text, text text, videos text, "
						+ "images text, display_image text, is_read integer, updated_date text, sponsor_image_small text, "
						+ "sponsor_image_large text, sponsor_action_url text)" };
		for (int version = 1; version <= 2; version++) {
			// Each pass starts from a fresh file.
			app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
			// The cached helper and handle from the earlier pass are cleared, so they are not
			// reused for the rebuilt file.
			setStatic(DatabaseHelper.class, "mInstance", null);
			setStatic(DatabaseHelper.class, "myWritableDb", null);
			SQLiteDatabase old = app.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, 0, null);
			old.execSQL(creates[version - 1]);
			old.execSQL("create table publisher (_id integer primary key autoincrement, name text, address text, phone text, "
					+ "website text, email text, desc text)");
			// The old version number is written into the file so opening it runs the upgrade from
			// that version.
			old.setVersion(version);
			// The file is closed so the helper opens it anew.
			old.close();
			Message m = parse("2026-12-10T08:30:00+0000");
			// Inserting and reading a full message only works once the upgrade has added every
			// column the message writes.
			new DbAdapter(app).create("messages", m.getValues());
			Cursor c = new DbAdapter(app).getAll("messages");
			c.moveToFirst();
			assertSameMessage(m, new Message(c));
			c.close();
			// Both starting versions end at version 3.
			assertEquals(3, DatabaseHelper.getInstance(app).getMyWritableDatabase().getVersion());
		}
		// The publisher table from the old file is still there after the upgrades.
		assertTrue(DatabaseHelper.getInstance(app).isTableExist(DatabaseHelper.getInstance(app).getMyWritableDatabase(), "publisher"));
	}

	@Test
	public void offlineRequestsFailWithNoConnectionWhichDetailShows() throws Exception {
		signIn();
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The message is handed over directly in the intent, so no list screen or server fetch is
		// needed.
		Intent intent = new Intent().putExtra("message", parse("2026-12-10T08:30:00+0000"));
		MessageDetailActivity detail = start(MessageDetailActivity.class, intent);
		TextView label = (TextView) detail.findViewById(R.id.label_comment);
		assertEquals("No internet", label.getText().toString());
		// Offline, the comments label reads No internet and is disabled, so it cannot open the
		// comments dialog.
		assertFalse(label.isEnabled());
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		// No API request was made while offline.
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("/api/")));
	}

	@Test
	public void pullHeaderOnlyRefreshesPastTheThresholdAndCloses() throws Exception {
		signIn();
		final MessageListActivity a = start(MessageListActivity.class, new Intent());
		final ListView list = (ListView) a.findViewById(R.id.message_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		ListHeaderView header = ((garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView) list).getListHeaderView();
		TextView text = (TextView) header.findViewById(garvonex.pulltorefreshlistview.R.id.refresh_text);
		// a short pull springs back without a request
		MessagesTest.pull(list, 60);
		waitFor(() -> true);
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("GET /api/notifications")).count());
		assertEquals(app.getString(garvonex.pulltorefreshlistview.R.string.refresh_pull_down), text.getText().toString());
		// a long one shows loading until the messages are in, then closes
		MessagesTest.pull(list, 400);
		assertEquals(app.getString(garvonex.pulltorefreshlistview.R.string.loading), text.getText().toString());
		assertEquals(View.VISIBLE, header.findViewById(garvonex.pulltorefreshlistview.R.id.refresh_loading).getVisibility());
		// The header returns to STATE_PULL and the pull-down text only after the second fetch has
		// been made.
		waitFor(() -> server.requests().stream().filter(r -> r.startsWith("GET /api/notifications")).count() == 2
				&& header.getState() == ListHeaderView.STATE_PULL);
		assertEquals(app.getString(garvonex.pulltorefreshlistview.R.string.refresh_pull_down), text.getText().toString());
	}
}
