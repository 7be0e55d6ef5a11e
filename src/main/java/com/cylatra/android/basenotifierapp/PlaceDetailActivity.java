/*
 * Shows one place passed as the "place" extra: its text fields, an image pager, a comment-count
 * button and a comment dialog. onCreate fills the screen, then reports a view of the place with
 * the stored location and ignores the reply. The comment count is fetched at start and again
 * whenever the dialog is cancelled. mCommentCount decides whether opening the dialog loads the
 * reviews or shows the empty notice. Sending a comment shows a spinner, posts the text, and on
 * success empties the list and reloads it. Reviews are parsed with Gson in ParseComments, which
 * hides the spinner and fills the list through CommentAdapter. Tapping the address opens map
 * directions from the stored location.
 */
package com.cylatra.android.basenotifierapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cylatra.android.basenotifierapp.data.Comment;
import com.cylatra.android.basenotifierapp.data.Place;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;
import com.cylatra.android.basenotifierapp.widget.ImagePagerAdapter;
import com.cylatra.android.basenotifierapp.widget.MImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailActivity extends BaseSlidingFragmentActivity {

	private Place mPlace;
	private boolean isMyPlace;
	/**
	 * Zero until a count request succeeds, so a dialog opened before then shows the no-comments
	 * notice instead of loading reviews.
	 */
	private int mCommentCount = 0;
	private CommentAdapter mCommentAdapter;
	private ArrayList<Comment> mComments;
	/**
	 * Replaced on every showCommentDialog call; enableSpinner, disableSpinner, sendComment and
	 * ParseComments all look views up in it, so they need a dialog to have been shown first.
	 */
	private Dialog mCommentDialog;

	/**
	 * Taken from the latest dialog; ParseComments sets its adapter.
	 */
	private ListView mList;


	public PlaceDetailActivity(){
		mComments = null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_detail);

		mPlace = getIntent().getParcelableExtra("place");
		isMyPlace = getIntent().getBooleanExtra("is_my_place", false);

		initScreen();
		SendViewedRequest();
	}

	private void SendViewedRequest() {
		// The location is stored as text; a missing key falls back to "0.0", and Double.valueOf
		// throws NumberFormatException on text that is not a number.
		double lat = Double.valueOf(SharedPreferencesUtil.getSharedPreferencesString(this,
				"lat", "0.0"));
		double lng = Double.valueOf(SharedPreferencesUtil.getSharedPreferencesString(this,
				"lng", "0.0"));

		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("lat", String.valueOf(lat));
		paramsBundle.putString("lng", String.valueOf(lng));

		// %d needs an integral id: an id of 42 gives "/api/place/42/viewed".
		String path = String.format("/api/place/%d/viewed", mPlace.getId());
		// Both handlers are empty, so the outcome of the view report changes nothing on screen.
		WebServiceNew.sendRequest(this, "post", path, paramsBundle, new WebServiceNew.ResponseHandler() {
			public void onSuccess(String response) {
			}
			public void onFailure(Throwable e, String content) {
			}
		});
	}

	private void initScreen() {
		Toast.makeText(this, "TIP: Tap on address to get directions", Toast.LENGTH_SHORT).show();
		Log.d("PlaceDetail", mPlace.toString());

		((TextView) findViewById(R.id.place_name)).setText(mPlace.getName());
		((TextView) findViewById(R.id.creator_name)).setText("by "+mPlace.getCreator());
		((TextView) findViewById(R.id.address_route)).setText(mPlace.getAddress());

		// A null or empty contact shows the not_specified text in gray rather than a blank field.
		if(mPlace.getContact() != null && mPlace.getContact().length() > 0){
			((TextView) findViewById(R.id.contact)).setText(mPlace.getContact());
		}else{
			((TextView) findViewById(R.id.contact)).setTextColor(getResources().getColor(R.color.darker_gray_bg));
			((TextView) findViewById(R.id.contact)).setText(getString(R.string.not_specified));
		}

		((TextView) findViewById(R.id.description)).setText(mPlace.getDescription());
		// The button shows the load_comments text until the count reply arrives; see
		// getCommentCount.
		getCommentCount(mPlace.getId());

		findViewById(R.id.btn_comments).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlaceDetailActivity.this.showCommentDialog();
			}
		});

		findViewById(R.id.address_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double lat = Double.valueOf(SharedPreferencesUtil.getSharedPreferencesString(PlaceDetailActivity.this,
						"lat", "0.0"));
				double lng = Double.valueOf(SharedPreferencesUtil.getSharedPreferencesString(PlaceDetailActivity.this,
						"lng", "0.0"));

				// saddr is the stored device location and daddr the place: with nothing stored the
				// start becomes "saddr=0.0,0.0".
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("http://maps.google.com/maps?saddr="+lat+","+lng+"&daddr="+mPlace.getLat()+","+mPlace.getLng()));
				startActivity(intent);
			}
		});
		initImageViewPager();
	}

	private void showCommentDialog(){

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_comment, null);
		mCommentDialog = new Dialog(this);
		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.getWindow().setGravity(Gravity.CENTER);
		mCommentDialog.setContentView(v);
		mCommentDialog.show();
		mCommentDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		mList = (ListView) v.findViewById(R.id.lv);

		// A positive count fetches the reviews, which ParseComments shows; a zero count hides the
		// list and shows the notice without any request.
		if(mCommentCount > 0){
			getComments(mPlace.getId());
		}else{
			mCommentDialog.findViewById(R.id.lv).setVisibility(View.GONE);
			mCommentDialog.findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
		}

		v.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String comment_text = ((EditText)v.findViewById(R.id.edit_message)).getText().toString(); 
				// getText().toString() gives an empty string for an empty field, so only empty
				// text is ignored; text made only of spaces is still sent.
				if(comment_text != null && comment_text.length() != 0){
					sendComment(comment_text);
				}
			}
		});


		// Cancelling the dialog (back key or outside tap) refreshes the count so the button
		// reflects newly sent comments.
		mCommentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				getCommentCount(mPlace.getId());
			}
		});
	}

	protected void sendComment(String comment_text) {
		// The spinner replaces the input area until a reply arrives; both handlers below call
		// disableSpinner on the paths they complete.
		enableSpinner();

		String path = String.format("/api/place/%d/review", mPlace.getId());
		Bundle b = new Bundle();
		b.putString("text", comment_text);

		WebServiceNew.sendRequest(this, "post", path, b, new WebServiceNew.ResponseHandler() {
			public void onSuccess(String response) {
				boolean success = true;
				try {
					JSONObject j = new JSONObject(response);
					int s = j.getInt("success");
					// Any value of "success" other than 1 counts as a rejected comment and shows
					// an error dialog.
					if(s != 1){
						success = false;
					}
					disableSpinner();

					if(success){
						Toast.makeText(PlaceDetailActivity.this, "Comment Sent", Toast.LENGTH_SHORT).show();
						((EditText)mCommentDialog.findViewById(R.id.edit_message)).setText("");

						// ArrayAdapter.clear also empties mComments, the list it wraps, before the
						// reload builds a fresh adapter.
						if(mCommentAdapter != null){
							mCommentAdapter.clear();
							mCommentAdapter.notifyDataSetChanged();
						}

						getComments(mPlace.getId());
					} else{
						AppUtil.showErrorDialog("Comment not sent. Try again", PlaceDetailActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			public void onFailure(Throwable e, String content) {
				disableSpinner();
				AppUtil.showErrorDialog(content, PlaceDetailActivity.this);
			}
		});

	}

	private void getComments(long id) {
		String path = String.format("/api/place/%d/reviews", id);
		// The reply is parsed on a background task; a failure hides the spinner and shows the
		// failure content.
		WebServiceNew.sendRequest(this, "get", path, null, new WebServiceNew.ResponseHandler() {
			public void onSuccess(String response) {
				new ParseComments().execute(new String[]{
						response		// 0
				});
			}
			public void onFailure(Throwable e, String content) {
				disableSpinner();
				AppUtil.showErrorDialog(content, PlaceDetailActivity.this);
			}
		});
	}

	private void showUserProfile(long subscriber_id){
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("sub_id", subscriber_id);
		startActivity(intent);
	}

	class CommentAdapter extends ArrayAdapter<Comment>{

		public CommentAdapter(Context context, int textViewResourceId, List<Comment> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			final ViewHolder holder;
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) PlaceDetailActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_comment, parent, false);
				// configure view holder
				holder = new ViewHolder(rowView);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			// Text and image are set on every bind because rows are reused and still hold the
			// previous comment's data.
			holder.name.setText(mCommentAdapter.getItem(position).getName());
			holder.text.setText(mCommentAdapter.getItem(position).getText());
			holder.date.setText(mCommentAdapter.getItem(position).getDuration());
			// Rows are reused: a comment without an image gets no address, so the loader shows the
			// placeholder instead of the previous row's picture.
			MImageLoader.displayImage(PlaceDetailActivity.this, 
					mCommentAdapter.getItem(position).getImage() != null ? HttpUtils.stagingOrProdURL(true) + mCommentAdapter.getItem(position).getImage().getThumb() : null, 
					holder.user_image, R.drawable.profile_placeholder);

			// The listener is replaced on each bind so a reused row opens the profile of the
			// comment it now shows.
			holder.user_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A subscriber id of zero or less has no profile, so the tap is ignored.
					if(getItem(position).getSubscriberId() > 0){
						showUserProfile(getItem(position).getSubscriberId());
					}
				}
			});

			return rowView;
		}

		/**
		 * Wrapper for row data.
		 * 
		 */
		private class ViewHolder {
			public TextView text, name, date;
			public ImageView user_image;

			public ViewHolder(View row) {
				text = (TextView) row.findViewById(R.id.text);
				name = (TextView) row.findViewById(R.id.name);
				date = (TextView) row.findViewById(R.id.dttm);
				user_image = (ImageView) row.findViewById(R.id.user_image);
			}
		}
	}

	/**
	 * Swaps the input area for the loading layout; disableSpinner swaps them back.
	 */
	private void enableSpinner(){
		mCommentDialog.findViewById(R.id.layout_comment).setVisibility(View.GONE);
		mCommentDialog.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
	}

	private void disableSpinner(){
		mCommentDialog.findViewById(R.id.layout_loading).setVisibility(View.GONE);
		mCommentDialog.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
	}

	class ParseComments extends AsyncTask<String, Void, ArrayList<Comment>>{

		@Override
		protected ArrayList<Comment> doInBackground(String... params) {
			final String response = params[0];

			ArrayList<Comment> comments = new ArrayList<Comment>();
			try{
				GsonBuilder builder = new GsonBuilder();
				// The trailing Z pattern expects a numeric zone offset such as +0100 in the review
				// dates.
				builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

				final Gson gson = builder.create();
				Type type = new TypeToken<List<Comment>>() {
				}.getType();
				// On malformed JSON the exception is caught and the empty list created above is
				// returned.
				comments = gson.fromJson(response, type);

			} catch (JsonSyntaxException e) {
				if (Preferences.DEBUG) Log.e("PlaceDetail", "ParseItems", e);
			}
			if (Preferences.DEBUG) Log.d("PlaceDetail", "Parsed Items:\n " + comments.toString());

			return comments;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) {	
			// Called even when the dialog was opened without enableSpinner, so it simply makes
			// sure the input area is visible.
			disableSpinner();
			mComments = result;

			// An empty result leaves the list or notice as it was; only a non-empty one gets a new
			// adapter and hides the notice.
			if(!mComments.isEmpty()){
				mCommentAdapter = new CommentAdapter(PlaceDetailActivity.this, android.R.layout.simple_list_item_1, mComments);
				mList.setAdapter(mCommentAdapter);
				mList.setVisibility(View.VISIBLE);
				mCommentDialog.findViewById(R.id.no_comment).setVisibility(View.GONE);
			}
			super.onPostExecute(result);

		}
	}

	private void getCommentCount(int id) {
		((Button)findViewById(R.id.btn_comments)).setText(getString(R.string.load_comments));
		
		String path = String.format("/api/place/%d/review/count", id);
		WebServiceNew.sendRequest(this, "get", path, null, new WebServiceNew.ResponseHandler() {
			public void onSuccess(String response) {
				// The button is enabled again here after a no-connection failure had disabled it.
				findViewById(R.id.btn_comments).setEnabled(true);
				parseCommentCount(response);
			}
			public void onFailure(Throwable e, String content) {
				// Only a failure whose content equals the no_connection string disables the button
				// with a no-internet label; any other failure shows a dialog and leaves the button
				// as it is.
				if(!getString(R.string.no_connection).equals(content)) {
					AppUtil.showErrorDialog(content, PlaceDetailActivity.this);
				} else {
					((Button)findViewById(R.id.btn_comments)).setText(getString(R.string.no_internet_connection));
					findViewById(R.id.btn_comments).setEnabled(false);
				}
			}
		});
	}

	protected void parseCommentCount(String response) {
		try {
			JSONObject j = new JSONObject(response);
			// A reply without "count" throws, is caught below, and leaves both mCommentCount and
			// the button text unchanged.
			mCommentCount = j.getInt("count");

			((Button)findViewById(R.id.btn_comments)).setText(String.format(getResources().getString(R.string.comments), mCommentCount));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initImageViewPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		ImagePagerAdapter fragmentAdapter = new ImagePagerAdapter(this, viewPager, indicator, true);

		// A null or empty image list hides the whole pager area.
		if(mPlace.getImage() != null && mPlace.getImage().size() > 0 && !mPlace.getImage().isEmpty()){

			if(mPlace.getImage().size() == 1){
				indicator.setVisibility(View.INVISIBLE);
			}

			for (int i = 0; i < mPlace.getImage().size(); i++) {
				String url = mPlace.getImage().get(i).getMain();

				Bundle args = new Bundle();
				args.putString("image_url", url);	
				// Each page also carries the full image list under "all_images", the same key
				// PinchZoomImageActivity reads from its intent.
				args.putParcelableArrayList("all_images", mPlace.getImage());

				fragmentAdapter.addImage(ImagePagerAdapter.ImageFragment.class, args);
			}
		}else{
			findViewById(R.id.pager_layout).setVisibility(View.GONE);
		}
	}
}
