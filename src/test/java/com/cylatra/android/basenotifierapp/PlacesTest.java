/*
 * Covers the places features against the test server's four sample places, ids 1 to 4. The map
 * fetches places for its visible bounds and shows them as markers and clusters, and a cluster
 * leads to a list of its places. The detail, add, map picker and my places screens send and show
 * place data. The helpers read the map's views straight from the map fragment's view tree, parse
 * the logged request queries, and add a fifth place by copying a sample one. Category dialogs are
 * driven by clicking a row and then OK, and idle runs the clicks that dialog buttons post to the
 * main looper.
 */
package com.cylatra.android.basenotifierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;
import com.cylatra.android.basenotifierapp.data.Place;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 16: places map, cluster list, place detail, add place, map picker and my places. */
public class PlacesTest extends AppTest {

	/** Signs in and stores a position in the middle of the sample places, as MyLocation does. */
	private void signInNearPlaces() throws Exception {
		signIn();
		// The position is stored as strings under lat and lng in the default preferences. The
		// detail and directions assertions later expect these exact values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lat", "12.96").putString("lng", "77.58").commit();
	}

	/** The requests the server logged that start with prefix (the server logs them under its lock). */
	private List<String> requests(String prefix) {
		List<String> l = new ArrayList<String>();
		// The filtered copy is built inside the lock, so callers can read it after the lock is
		// released.
		synchronized (server) {
			for (String r : server.requests()) if (r.startsWith(prefix)) l.add(r);
		}
		return l;
	}

	private List<String> placesRequests() {
		// The trailing ? keeps only requests that carry a query, which query() below needs.
		return requests("GET /api/places?");
	}

	/** The (decoded) query parameters of a request the server logged. */
	private static Map<String, String> query(String request) {
		Map<String, String> q = new HashMap<String, String>();
		// Everything after the first ? is split on & and each pair on =, so every pair must hold
		// an equals sign. For example, ne_lat=1&exclude_ids=[1,2] becomes {ne_lat: 1, exclude_ids:
		// [1,2]}.
		for (String kv : request.substring(request.indexOf('?') + 1).split("&")) q.put(kv.split("=")[0], kv.split("=")[1]);
		return q;
	}

	private GoogleMap map(FragmentActivity a) {
		// getExtendedMap returns the androidmapsextensions wrapper, which offers the camera and
		// projection the tests read.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
	}

	/** The map's views of one kind: ImageView markers, TextView clusters, FrameLayout info window. */
	private List<View> onMap(FragmentActivity a, Class<?> kind) {
		ViewGroup fragmentView = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// The first child of the fragment's view holds the markers, clusters and info window as
		// direct children.
		ViewGroup map = (ViewGroup) fragmentView.getChildAt(0);
		List<View> l = new ArrayList<View>();
		// Classes are compared exactly rather than with instanceof, so subclasses are never
		// counted. For example, a Button, which is a TextView subclass, is not taken for a
		// cluster.
		for (int i = 0; i < map.getChildCount(); i++) if (map.getChildAt(i).getClass() == kind) l.add(map.getChildAt(i));
		return l;
	}

	private View infoWindow(FragmentActivity a) {
		List<View> l = onMap(a, FrameLayout.class);
		// Returns null while no info window is open.
		return l.isEmpty() ? null : l.get(0);
	}

	private String text(Object parent, int id) {
		// Accepts either an activity or a view as the place to look up the id, so the same helper
		// serves screens, list rows and dialog views.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Checks the row of a category dialog by clicking it, then presses OK. */
	private void chooseCategory(AlertDialog dialog, int row) {
		ListView list = dialog.getListView();
		// The row is clicked on a fresh view from the adapter. In the sample data, row r stands
		// for category r + 1: row 2 sends [3] and row 0 selects 1.
		list.getAdapter().getView(row, null, list).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** Adds to the server a copy of sample place index under id 5 and the given name. */
	private JsonObject copyPlace(int index, String name) {
		// deepCopy leaves the sample place untouched. Id 5 follows the four sample ids.
		JsonObject place = server.places().get(index).deepCopy();
		place.addProperty("id", 5);
		place.addProperty("name", name);
		server.places().add(place);
		// The returned object is the one stored on the server, so later edits by the caller, such
		// as an empty image array or approved = false, reach the server's data.
		return place;
	}

	/** Runs what the main looper has queued (dialog buttons post their clicks). */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placesMapRequestsBoundsClustersAndFilters() throws Exception {
		signInNearPlaces();
		final PlacesActivity a = start(PlacesActivity.class, new Intent());
		final GoogleMap map = map(a);
		// places 1 and 3 (Lalbagh) share a cluster at zoom 13, places 2 and 4 stand alone
		waitFor(() -> onMap(a, ImageView.class).size() == 2 && onMap(a, TextView.class).size() == 1);
		// The cluster's text is the number of places it holds.
		assertEquals("2", ((TextView) onMap(a, TextView.class).get(0)).getText().toString());
		LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
		// The first places request carries exactly the visible region's corners as ne_lat, ne_lng,
		// sw_lat and sw_lng.
		Map<String, String> q = query(placesRequests().get(0));
		assertEquals(String.valueOf(b.northeast.latitude), q.get("ne_lat"));
		assertEquals(String.valueOf(b.northeast.longitude), q.get("ne_lng"));
		assertEquals(String.valueOf(b.southwest.latitude), q.get("sw_lat"));
		assertEquals(String.valueOf(b.southwest.longitude), q.get("sw_lng"));
		// The first fetch filters nothing and excludes nothing.
		assertFalse(q.containsKey("categories") || q.containsKey("exclude_ids"));
		// a cluster below the maximum zoom zooms in instead of opening its window
		onMap(a, TextView.class).get(0).performClick();
		// The camera zoom is now above 13, and no info window is open.
		assertTrue(map.getCameraPosition().zoom > 13);
		assertNull(infoWindow(a));
		// the next request leaves out the places already fetched
		waitFor(() -> placesRequests().size() == 2);
		// Ids 1 to 4 are already on the map, so the request after the zoom excludes them.
		assertEquals("[1,2,3,4]", query(placesRequests().get(1)).get("exclude_ids"));
		// a single marker shows its window; the window opens the place
		onMap(a, ImageView.class).get(0).performClick();
		waitFor(() -> infoWindow(a) != null);
		String name = text(infoWindow(a), R.id.place_name);
		assertTrue(name.equals("Lalbagh Garden") || name.equals("Mavalli Tiffin Room"));
		infoWindow(a).performClick();
		Intent detail = nextActivity(a);
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The window's click starts the detail screen with the same place as a parcel.
		assertEquals(name, ((Place) detail.getParcelableExtra("place")).getName());
		// category filter (Parks): a fresh request for that category, without exclusions
		a.findViewById(R.id.btn_add).performClick();
		// R.id.btn_add opens the category dialog here. Row 2 is category 3.
		chooseCategory(ShadowAlertDialog.getLatestAlertDialog(), 2);
		// Three markers and no cluster must show, so the filtered result replaces the earlier
		// places.
		waitFor(() -> placesRequests().size() == 3 && onMap(a, ImageView.class).size() == 3);
		q = query(placesRequests().get(2));
		assertEquals("[3]", q.get("categories"));
		// A category request starts fresh, so it carries no exclude_ids.
		assertFalse(q.containsKey("exclude_ids"));
		assertTrue(onMap(a, TextView.class).isEmpty());
	}

	@Test
	public void clusterAtMaxZoomListsItsPlacesAndOpensOne() throws Exception {
		signInNearPlaces();
		// The copy of place 0 has no images and sits at the same point as place 0, so the two
		// share a cluster.
		copyPlace(0, "Glass House").add("image", new JsonArray());
		final PlacesActivity a = start(PlacesActivity.class, new Intent());
		waitFor(() -> !onMap(a, TextView.class).isEmpty());
		// Each click on a cluster below the maximum zoom zooms in. Up to five clicks are allowed
		// before the cluster opens its window instead.
		for (int i = 0; i < 5 && infoWindow(a) == null; i++) {
			onMap(a, TextView.class).get(0).performClick();
		}
		assertEquals("2 Places", text(infoWindow(a), R.id.places_count));
		infoWindow(a).performClick();
		ClusterPlaceListActivity list = start(ClusterPlaceListActivity.class, nextActivity(a));
		ListView lv = (ListView) list.findViewById(R.id.lv);
		// The list shows the cluster's two places, the original first and then the copy.
		assertEquals(2, lv.getChildCount());
		assertEquals("Lalbagh Garden", text(lv.getChildAt(0), R.id.place_name));
		assertEquals("Glass House", text(lv.getChildAt(1), R.id.place_name));
		// A place without images shows the R.drawable.user_stub_old placeholder in this list.
		assertEquals(R.drawable.user_stub_old, drawableRes(lv.getChildAt(1), R.id.place_image));
		lv.getChildAt(1).performClick();
		Intent detail = nextActivity(list);
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The copy's id 5 reaches the detail screen.
		assertEquals(5, ((Place) detail.getParcelableExtra("place")).getId());
	}

	@Test
	public void placeDetailReportsViewListsAndSendsReviews() throws Exception {
		signInNearPlaces();
		JsonObject json = server.places().get(0).deepCopy();
		json.addProperty("creator", "Asha Rao");
		// Jackson builds the Place from the sample JSON with a creator added, the same way the app
		// reads places.
		Place lalbagh = new ObjectMapper().readValue(json.toString(), Place.class);
		final PlaceDetailActivity d = start(PlaceDetailActivity.class, new Intent().putExtra("place", lalbagh));
		assertEquals("Lalbagh Garden", text(d, R.id.place_name));
		assertEquals("by Asha Rao", text(d, R.id.creator_name));
		assertEquals("Lalbagh Road, Mavalli, Bengaluru 560004", text(d, R.id.address_route));
		// Opening the detail reports a view to the server and loads the comment count for the
		// button. The wait covers both.
		waitFor(() -> server.viewed().size() == 1 && text(d, R.id.btn_comments).equals("Comments (1)"));
		assertEquals(1L, server.viewed().get(0).placeId());
		// The reported position is the one stored by signInNearPlaces.
		assertEquals("12.96", server.viewed().get(0).lat());
		// reviews dialog
		d.findViewById(R.id.btn_comments).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView lv = (ListView) dialog.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals("Lovely in the morning.", text(lv.getAdapter().getView(0, null, lv), R.id.text));
		// Removing the sample user's image makes the sent review come back without one, the case
		// assertReusedRowShowsPlaceholder is given.
		server.users().get(0).remove("image");
		((EditText) dialog.findViewById(R.id.edit_message)).setText("Nice glass house.");
		dialog.findViewById(R.id.btn_send).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertReusedRowShowsPlaceholder(lv);
		assertEquals("Nice glass house.", server.reviews().get(1).text());
		// The review is stored under place id 1, the place on screen.
		assertEquals(1L, server.reviews().get(1).targetId());
		assertEquals("Comment Sent", ShadowToast.getTextOfLatestToast());
		assertEquals("Nice glass house.", text(lv.getAdapter().getView(1, null, lv), R.id.text));
		// directions
		d.findViewById(R.id.address_layout).performClick();
		Intent directions = nextActivity(d);
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions run from the stored position (saddr) to the place's coordinates (daddr).
		assertTrue(directions.getDataString().endsWith("saddr=12.96,77.58&daddr=12.9507,77.5848"));
	}

	@Test
	public void addPlaceWithMapLocationPostsUnapprovedPlace() throws Exception {
		signInNearPlaces();
		final AddPlacesActivity a = start(AddPlacesActivity.class, new Intent());
		a.findViewById(R.id.btn_add_place).performClick();
		// The empty form is refused with a prompt for the name, and request count checks later
		// show nothing was posted.
		assertEquals("Please Enter Name of Place", latestDialogMessage());
		((EditText) a.findViewById(R.id.edit_title)).setText("Gandhi Bazaar");
		((EditText) a.findViewById(R.id.edit_description)).setText("Flower market.");
		((EditText) a.findViewById(R.id.edit_contact_no)).setText("080 1234");
		// the category dialog opens once the categories have loaded
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// performClick is repeated on each check until a dialog other than the earlier error
		// dialog appears, which happens once the categories have loaded.
		waitFor(() -> a.findViewById(R.id.category_layout).performClick() && ShadowAlertDialog.getLatestAlertDialog() != error);
		chooseCategory(ShadowAlertDialog.getLatestAlertDialog(), 0);
		// Row 0 selects category 1.
		assertEquals("1", text(a, R.id.category_selected));
		// the address from the map picker, after the reverse geocoding of the stored position
		waitFor(() -> !text(a, R.id.address).equals(app.getString(R.string.loading)));
		a.findViewById(R.id.address_layout).performClick();
		Intent pick = nextActivity(a);
		assertEquals(BaseNotifierMapActivity.class.getName(), pick.getComponent().getClassName());
		// receiveResult hands back an intent as the map picker returns it, carrying address, lat
		// and lng.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("address", "MG Road, Bengaluru 560001").putExtra("lat", 12.9756).putExtra("lng", 77.6066));
		assertEquals("MG Road, Bengaluru 560001", text(a, R.id.address));
		// a photo from the gallery, a file: image as a gallery hands it back
		pickGalleryPhoto(a, R.id.places_image1);
		assertTrue(((ImageView) a.findViewById(R.id.places_image1)).getDrawable() instanceof BitmapDrawable);
		// the third slot while only one photo is chosen
		pickGalleryPhoto(a, R.id.places_image3);
		assertTrue(((ImageView) a.findViewById(R.id.places_image3)).getDrawable() instanceof BitmapDrawable);
		a.findViewById(R.id.btn_add_place).performClick();
		waitFor(() -> latestDialogMessage().equals("Thanks! Your place will be listed after review"));
		// The new place is the fifth on the server, after the four samples.
		JsonObject p = server.places().get(4);
		assertEquals("Gandhi Bazaar", p.get("name").getAsString());
		assertEquals("MG Road, Bengaluru 560001", p.get("address").getAsString());
		assertEquals("12.9756", p.get("lat").getAsString());
		assertEquals("[1]", p.get("categories").toString());
		assertEquals(1L, p.get("creator_id").getAsLong());
		// A new place is stored unapproved and credited to the signed-in user, id 1.
		assertFalse(p.get("approved").getAsBoolean());
		assertEquals(2, p.getAsJsonArray("image").size());
		assertTrue(p.getAsJsonArray("image").get(0).getAsJsonObject().get("main").getAsString().startsWith("/uploads/"));
		// The only place post is this one; the earlier form without a name sent nothing.
		assertEquals(1, requests("POST /api/place").size()); // none for the form without a name
		// a reply that is not JSON closes the wait and is shown
		answerEveryRequestWith(200, "Upload failed");
		a.findViewById(R.id.btn_add_place).performClick();
		waitFor(() -> latestDialogMessage().equals("Upload failed"));
		// The text reply ends the wait state as well as being shown.
		assertFalse(waiting());
	}

	@Test
	public void mapPickerSearchesReverseGeocodesAndReturnsAddress() throws Exception {
		signInNearPlaces();
		final PausedExecutorService background = new PausedExecutorService();
		// With AsyncTask work paused, the delayed reverse geocoding runs only when runAll is
		// called.
		ShadowPausedAsyncTask.overrideExecutor(background);
		final BaseNotifierMapActivity m = start(BaseNotifierMapActivity.class, new Intent());
		// Idling lets the map and search box finish setting up before the search.
		idle();
		final EditText search = (EditText) m.findViewById(R.id.search_box);
		search.setText("MG Road");
		// The search geocodes the text and moves the camera to the result.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) m
				.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getCameraPosition().target.latitude == 12.9756 && map.getCameraPosition().target.longitude == 77.6066);
		// After the search the box is cleared.
		assertEquals("", search.getText().toString());
		// one second after the move the address of the new position is looked up
		waitFor(() -> background.runAll() > 0 && requests("GET /geocode/json?latlng=12.9756,77.6066").size() == 1);
		// Idling delivers the lookup's result to the main thread, so the OK dialog below is filled
		// with it.
		idle();
		m.findViewById(R.id.btn_ok).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.edit_address);
		// The OK dialog is prefilled with the looked-up address, which the user may edit.
		assertEquals("MG Road, Bengaluru 560001", edit.getText().toString());
		edit.setText("MG Road, Gate 2");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		Intent result = shadowOf(m).getResultIntent();
		// The result carries the edited address, not the geocoded one, along with the camera
		// position.
		assertEquals("MG Road, Gate 2", result.getStringExtra("address"));
		assertEquals(12.9756, result.getDoubleExtra("lat", 0), 1e-5);
		assertEquals(77.6066, result.getDoubleExtra("lng", 0), 1e-5);
	}

	@Test
	public void myPlacesListsOwnPlacesAndOpensOneAsMine() throws Exception {
		// No stored position is needed for the user's own places.
		signIn();
		JsonObject dosa = copyPlace(2, "Dosa Corner");
		// The copy is unapproved and has no images. It must still appear in the user's own list.
		dosa.addProperty("approved", false);
		dosa.add("image", new JsonArray());
		final MyPlacesActivity a = start(MyPlacesActivity.class, new Intent());
		final ListView lv = (ListView) a.findViewById(R.id.my_places_list);
		// Three rows show: the two sample places listed as the user's plus the copy.
		waitFor(() -> lv.getChildCount() == 3);
		assertEquals("Lalbagh Garden", text(lv.getChildAt(0), R.id.place_name));
		assertEquals("Mavalli Tiffin Room", text(lv.getChildAt(1), R.id.place_name));
		assertEquals("Dosa Corner", text(lv.getChildAt(2), R.id.place_name));
		// Here a place without images shows R.drawable.user_stub, not the user_stub_old used in
		// the cluster list.
		assertEquals(R.drawable.user_stub, drawableRes(lv.getChildAt(2), R.id.place_image));
		lv.getChildAt(2).performClick();
		Intent detail = nextActivity(a);
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5, ((Place) detail.getParcelableExtra("place")).getId());
		// Opening a place from this list marks it with is_my_place.
		assertTrue(detail.getBooleanExtra("is_my_place", false));
		// a reply that is not a list closes the wait and is shown
		answerEveryRequestWith(200, "Server busy");
		start(MyPlacesActivity.class, new Intent());
		waitFor(() -> latestDialogMessage().equals("Server busy"));
		// A reply that is not a list is shown, and the wait state ends.
		assertFalse(waiting());
	}
}
