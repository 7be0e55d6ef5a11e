/*
 * Drives the message screens end to end under Robolectric against the test server, and every test
 * signs in first. The list fetches notifications and stores them, and clicking a row yields the
 * intent that starts the detail screen. The detail screen's taps yield intents, dialogs or
 * database changes that later steps check against the server's request log and the local messages
 * table. openList waits for the first fetch so later steps see every row. The static pull gesture
 * is shared with RulesTest, which checks the refresh header's threshold.
 */
package com.cylatra.android.basenotifierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.android.basenotifierapp.data.DbAdapter;
import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.data.Message;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.widget.ImagePagerAdapter;

import java.io.File;
import java.util.ArrayList;

import garvonex.pulltorefreshlistview.widget.ListHeaderView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 10: message list, message detail, full-screen images, user profile, about, suggestions. */
public class MessagesTest extends AppTest {

	/**
	 * Every screen here shows its messages in R.id.message_list. The cast relies on that view
	 * being a ListView, and the pull tests cast it further to PullToRefreshListView.
	 */
	private ListView list(MessageListActivity a) {
		return (ListView) a.findViewById(R.id.message_list);
	}

	/** Drags the list down from its top by the given distance and lets go. */
	static void pull(ListView list, float distance) {
		// All events share the down time t and only their event time grows, so the list reads them
		// as one continuous gesture.
		long t = SystemClock.uptimeMillis();
		// The finger lands at y = 10, near the top of the list, with x fixed at 100 for the whole
		// drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Each move goes 20 pixels lower. pull(list, 400) sends moves at 10, 30, ..., 390 (20
		// moves), and pull(list, 60) sends only 10, 30 and 50.
		for (int y = 10; y <= distance; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		// The release lands exactly at distance, 500 ms after the down, whatever the last move
		// was.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, distance, 0));
	}

	/**
	 * The start counts as done only once the adapter holds four rows: three stored messages plus
	 * the pull header at position 0. That is why the tests reach the newest message at position 1.
	 */
	private MessageListActivity openList() throws Exception {
		final MessageListActivity a = start(MessageListActivity.class, new Intent());
		waitFor(() -> list(a).getAdapter().getCount() == 4);
		return a;
	}

	/**
	 * Reads the local copy of one message by its server id. It returns null when no row matches,
	 * which is how the delete test proves the row is gone. The cursor is closed after the Message
	 * is built from it.
	 */
	private Message storedMessage(long serverId) {
		Cursor c = new DbAdapter(app).getAll("messages", null, "server_id = ?", new String[] { "" + serverId }, null);
		Message m = c.moveToFirst() ? new Message(c) : null;
		c.close();
		return m;
	}

	@Test
	public void listFetchesStoresAndRefreshesNewestFirst() throws Exception {
		signIn();
		// A stored registration token makes the list screen post it to the server, and the request
		// order asserted below depends on it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_token", "tok").commit();
		final MessageListActivity a = openList();
		// The token post is request 0 and the notifications fetch is request 1, so the token goes
		// out before any messages are fetched.
		assertEquals("POST /api/registration_token?token=tok", server.requests().get(0));
		assertEquals("GET /api/notifications", server.requests().get(1));
		View first = list(a).getAdapter().getView(1, null, list(a));
		assertEquals("Annual festival", ((TextView) first.findViewById(R.id.message_title)).getText().toString());
		// The newest message's title is asserted bold here, before that message has been opened.
		assertEquals(Typeface.BOLD, ((TextView) first.findViewById(R.id.message_title)).getTypeface().getStyle());
		assertEquals("by Ravi Kumar", ((TextView) list(a).getAdapter().getView(2, null, list(a))
				.findViewById(R.id.source_name)).getText().toString());
		// With a network present, the offline banner stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.no_connection).getVisibility());
		// a new message on the server comes in with a pull past the threshold
		server.notifications().add(server.notifications().get(0).deepCopy());
		// The copy gets id 9 and an updated_at later than every stored message. It therefore adds
		// one row, taking the count from 4 to 5.
		server.notifications().get(3).addProperty("id", 9);
		server.notifications().get(3).addProperty("updated_at", "2026-12-12T06:00:00+0000");
		// A 400 pixel pull is past the header's refresh threshold; RulesTest shows that a 60 pixel
		// pull is not.
		pull(list(a), 400);
		waitFor(() -> list(a).getAdapter().getCount() == 5);
		// The refresh asks only for messages newer than the newest one already stored, passing its
		// time as last_updated_at.
		assertTrue(server.requests().contains("GET /api/notifications?last_updated_at=2026-12-11T18:00:00+0000"));
		// a failed refresh closes the header, and the next pull fetches again
		answerEveryRequestWith(500, "{\"error\":\"busy\"}");
		// Every request now gets a 500, so this refresh fails. The wait below checks that the
		// header still returns to STATE_PULL afterwards.
		pull(list(a), 400);
		waitFor(() -> ((PullToRefreshListView) list(a)).getListHeaderView().getState() == ListHeaderView.STATE_PULL);
		// Pointing HttpUtils.BASE_URL back at the test server lets the third pull be answered
		// normally.
		HttpUtils.BASE_URL = server.baseUrl();
		pull(list(a), 400);
		// After the successful refresh, the last_updated_at sent is the time given to message 9,
		// so the stored newest time has moved forward.
		waitFor(() -> server.requests().contains("GET /api/notifications?last_updated_at=2026-12-12T06:00:00+0000"));
	}

	@Test
	public void listOfflineShowsBannerAndLocationPrompt() throws Exception {
		signIn();
		// With setActiveNetworkInfo(null) the app sees no connection. Both location providers are
		// also turned off, so the list prompts for location too.
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		MessageListActivity a = start(MessageListActivity.class, new Intent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_connection).getVisibility());
		assertEquals(app.getString(R.string.loc_disabled),
				latestDialogMessage());
		pull(list(a), 400);
		// Running the main looper's queue lets the pull's outcome post its toast before the latest
		// toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.connection_not_available), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Offline, neither the start nor the pull reached the server.
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void detailShowsMessageCommentsAndMarksOpened() throws Exception {
		signIn();
		MessageListActivity listScreen = openList();
		// Row 1 is the newest message, server id 3. Its click only builds an intent, which
		// nextActivity returns so the test can start the detail screen itself.
		list(listScreen).getAdapter().getView(1, null, list(listScreen)).performClick();
		Intent toDetail = nextActivity(listScreen);
		final MessageDetailActivity a = start(MessageDetailActivity.class, toDetail);
		assertEquals("Annual festival", ((TextView) a.findViewById(R.id.message_title)).getText().toString());
		assertEquals("The festival starts on Friday with a procession.",
				((TextView) a.findViewById(R.id.message)).getText().toString().trim());
		// Opening the detail reports message 3 to the server as opened, and the local row for id 3
		// is then marked read.
		waitFor(() -> server.opened().contains(3L));
		assertTrue(storedMessage(3).isRead());
		final TextView label = (TextView) a.findViewById(R.id.label_comment);
		// The label is the R.string.comments format string filled with the count, which is 1 for
		// the sample data.
		assertEquals(String.format(app.getString(R.string.comments), 1), label.getText().toString());
		// The pager holds both of this message's images, and this message also shows its sponsor
		// image.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sponsor_img).getVisibility());
		// comments: the list, then a new one sent
		label.performClick();
		// Clicking the label opens a dialog whose list fills once the comments arrive, so the wait
		// checks the adapter before its count.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView comments = (ListView) dialog.findViewById(R.id.lv);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		// The sample user loses its image before the send, so the new comment comes back without
		// one. That is the case assertReusedRowShowsPlaceholder is given.
		server.users().get(0).remove("image");
		((EditText) dialog.findViewById(R.id.edit_message)).setText("Count me in");
		dialog.findViewById(R.id.btn_send).performClick();
		waitFor(() -> comments.getAdapter().getCount() == 2);
		assertEquals("Count me in", server.comments().get(1).text());
		// The server stored the comment under target id 3, the message on screen.
		assertEquals(3L, server.comments().get(1).targetId());
		assertReusedRowShowsPlaceholder(comments);
		dialog.cancel();
		// Cancelling the dialog brings the label up to the new count of 2.
		waitFor(() -> label.getText().toString().equals(String.format(app.getString(R.string.comments), 2)));
		// an empty comments reply is parsed as no comments
		final PausedExecutorService background = new PausedExecutorService();
		// With AsyncTask work sent to a PausedExecutorService, background steps run only when
		// runAll is called, so the empty reply is handled at a known point.
		ShadowPausedAsyncTask.overrideExecutor(background);
		answerEveryRequestWith(200, "");
		label.performClick();
		// runAll returns how many tasks it ran, so the wait ends once the comment fetch has run.
		// Idling the main looper then delivers its result.
		waitFor(() -> background.runAll() > 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// An empty reply body leaves the new dialog's list without an adapter, the same as no
		// comments.
		assertEquals(null, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).getAdapter());
	}

	@Test
	public void detailOwnerSponsorShareImagesAndDelete() throws Exception {
		signIn();
		MessageListActivity listScreen = openList();
		// Row 2 is the second newest message: server id 2, owned by subscriber 2 and without a
		// sponsor.
		list(listScreen).getAdapter().getView(2, null, list(listScreen)).performClick();
		final MessageDetailActivity a = start(MessageDetailActivity.class, nextActivity(listScreen));
		assertEquals("Ravi Kumar", ((TextView) a.findViewById(R.id.owner_name)).getText().toString());
		a.findViewById(R.id.owner_layout).performClick();
		// Tapping the owner starts the profile screen with sub_id 2 as a long extra.
		assertEquals(2L, nextActivity(a).getLongExtra("sub_id", -1));
		a.findViewById(R.id.label_share).performClick();
		// The share text is the title, a blank line, then the message text.
		assertTrue(nextActivity(a).getStringExtra(Intent.EXTRA_TEXT).startsWith("Bhajan evening on Sunday\n\nJoin us"));
		assertEquals(View.GONE, a.findViewById(R.id.sponsor_img).getVisibility());
		// the single image opens the full-screen viewer with the message's images
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// This message has one image, so the pager ends up with a single child page.
		waitFor(() -> pager.getChildCount() == 1);
		// support-v4 wraps each fragment's view
		((android.view.ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
		Intent full = nextActivity(a);
		assertEquals(PinchZoomImageActivity.class.getName(), full.getComponent().getClassName());
		// The full-screen intent carries the message's whole image list, which holds one image
		// here.
		assertEquals(1, full.getParcelableArrayListExtra("all_images").size());
		// delete removes this message's row only
		a.findViewById(R.id.label_delete).performClick();
		// Confirming the delete dialog removes the row and finishes the screen.
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(null, storedMessage(2));
		// The other two of the three stored messages stay in the table.
		assertEquals(2, new DbAdapter(app).getAll("messages").getCount());
	}

	@Test
	public void sponsorImageOpensItsDialogAndAction() throws Exception {
		signIn();
		MessageListActivity listScreen = openList();
		list(listScreen).getAdapter().getView(1, null, list(listScreen)).performClick();
		MessageDetailActivity a = start(MessageDetailActivity.class, nextActivity(listScreen));
		a.findViewById(R.id.sponsor_img).performClick();
		Dialog sponsor = ShadowDialog.getLatestDialog();
		// The sponsor dialog's image starts a view of the sponsor's action URL.
		sponsor.findViewById(R.id.image).performClick();
		assertEquals("http://www.example.org/sponsor", nextActivity(a).getDataString());
	}

	@Test
	public void fullScreenImagesPageAndSaveTheCurrentOne() throws Exception {
		signIn();
		MessageListActivity listScreen = openList();
		list(listScreen).getAdapter().getView(1, null, list(listScreen)).performClick();
		// The parcelled message in the detail intent supplies the two images for the viewer, and
		// position 1 selects the second of them.
		Message message = nextActivity(listScreen).getParcelableExtra("message");
		Intent intent = new Intent().putParcelableArrayListExtra("all_images", message.getImages()).putExtra("position", 1);
		final PinchZoomImageActivity a = start(PinchZoomImageActivity.class, intent);
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		a.findViewById(R.id.btn_download).performClick();
		// The expected file is msg2.png, the second image being the one shown at position 1. It
		// sits in a folder named by R.string.app_name on external storage.
		final File saved = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/msg2.png");
		// The wait needs both the file on disk and the download button enabled again before the
		// save counts as finished.
		waitFor(() -> saved.isFile() && a.findViewById(R.id.btn_download).isEnabled());
		assertTrue(saved.length() > 0);
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan the saved file's Uri.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(android.net.Uri.fromFile(saved), broadcasts.get(broadcasts.size() - 1).getData());
		// a removed image leaves the pager
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		((ImagePagerAdapter) pager.getAdapter()).removeImage(0);
		// After image 0 is removed and the looper idles, page 0 is built for what was image 1. The
		// test reads this back from the fragment's image_url argument.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(message.getImages().get(1).getUrl(), ((android.support.v4.app.Fragment) pager.getAdapter()
				.instantiateItem(pager, 0)).getArguments().getString("image_url"));
		// Done finishes the viewer.
		a.findViewById(R.id.btn_done).performClick();
		assertTrue(a.isFinishing());
		// a failed download says so, and not that the image was saved
		ArrayList<Image> missing = new ArrayList<Image>();
		// This image path is not one of the sample images, so its download fails, as the
		// assertions below expect.
		missing.add(new Image("/uploads/none.png", "/uploads/none.png"));
		final PinchZoomImageActivity b = start(PinchZoomImageActivity.class, new Intent().putParcelableArrayListExtra("all_images", missing));
		// Counting the toasts before the click lets the test prove that no toast followed the
		// failed download.
		int toasts = ShadowToast.shownToastCount();
		b.findViewById(R.id.btn_download).performClick();
		waitFor(() -> b.findViewById(R.id.btn_download).isEnabled());
		assertEquals("Downloading failed!! Please try again!!", latestDialogMessage());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void userProfileShowsTheSubscriber() throws Exception {
		signIn();
		// sub_id is passed as the long 2L, the same form the owner tap on the detail screen sends.
		final Activity a = start(UserProfileActivity.class, new Intent().putExtra("sub_id", 2L));
		waitFor(() -> "Ravi Kumar".equals(((TextView) a.findViewById(R.id.name)).getText().toString()));
		assertEquals("Mysuru", ((TextView) a.findViewById(R.id.city)).getText().toString());
		assertEquals("Engineer", ((TextView) a.findViewById(R.id.occupation)).getText().toString());
	}

	@Test
	public void aboutShowsPublisherAndItsCacheOffline() throws Exception {
		signIn();
		final AboutActivity a = start(AboutActivity.class, new Intent());
		// The first start fetches the publisher over the network.
		waitFor(() -> "Temple Trust".equals(((TextView) a.findViewById(R.id.name)).getText().toString()));
		assertEquals("+91 80 2650 0000", ((TextView) a.findViewById(R.id.phone)).getText().toString());
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no network, the second start still shows the same name, so it comes from what the
		// first start stored.
		AboutActivity offline = start(AboutActivity.class, new Intent());
		assertEquals("Temple Trust", ((TextView) offline.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void suggestionIsSentAndConfirmed() throws Exception {
		signIn();
		final SuggestionsActivity a = start(SuggestionsActivity.class, new Intent());
		a.findViewById(R.id.btn_send).performClick();
		// With the text empty, sending makes no request at all; the request list's toString is [].
		assertEquals("[]", server.requests().toString());
		((EditText) a.findViewById(R.id.edit_sugegestion)).setText("More parking please");
		a.findViewById(R.id.btn_send).performClick();
		// the progress dialog shows first, then the answer's
		waitFor(() -> "Thank you for your suggestions.".equals(latestDialogMessage()));
		// The server stored the suggestion's text.
		assertEquals("More parking please", server.feedback().get(0).text());
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		// OK on the thank-you dialog finishes the screen.
		assertTrue(a.isFinishing());
	}
}
