/*
 * Shows one message passed in through the launching intent: its title, date, an HTML body with
 * clickable links, an optional owner block, a sponsor banner and an image pager. Comments run
 * through the server. The count is fetched when the screen opens and again whenever the comment
 * dialog is cancelled, and that count decides whether opening the dialog loads the list. Sending
 * or loading comments shows a spinner inside the dialog, and a background task parses the returned
 * JSON into the dialog's list adapter. A successful count reply also marks an unread message as
 * read, both locally and on the server. Delete removes only the local database row.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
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
import com.cylatra.android.basenotifierapp.data.DbAdapter;
import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.data.Message;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.widget.ImagePagerAdapter;
import com.cylatra.android.basenotifierapp.widget.MImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseSlidingFragmentActivity {

	protected static final String TAG = "MESSAGEDetailActivity";
	/**
	 * Read from the "message" intent extra in onCreate and used by every section of the screen;
	 * onCreate calls toString on it at once, so the extra must be present.
	 */
	private Message mMessage;
	private CommentAdapter mCommentAdapter;
	private DbAdapter mDatabase;

	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Replaced by each ParseComments result and handed straight to the adapter as its backing
	 * list.
	 */
	private ArrayList<Comment> mComments = null;
	/**
	 * Stays 0 until a count reply parses, so a failed or pending count request makes the dialog
	 * show "no comment" without fetching.
	 */
	private int mCommentCount = 0;
	/**
	 * Points to the list inside the most recently created comment dialog; ParseComments fills
	 * whichever list this holds when it finishes.
	 */
	private ListView mList;

	/**
	 * The spinner methods and the send and parse callbacks look up views in this dialog, so
	 * showCommentDialog must run before any of them.
	 */
	private Dialog mCommentDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);

		mMessage = getIntent().getParcelableExtra("message");
		Log.d("Message", mMessage.toString());
		mDatabase = new DbAdapter(this);
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		initScreen();
	}

	private void initScreen() {

		((TextView) findViewById(R.id.message_title)).setText(mMessage.getTitle());
		((TextView) findViewById(R.id.date)).setText(mMessage.getDuration());
		// Html.fromHtml turns the body markup into styled text, and the movement method on the
		// next line makes its links respond to taps.
		Spanned htmlText = Html.fromHtml(mMessage.getText());
		((TextView) findViewById(R.id.message)).setText(htmlText);
		((TextView) findViewById(R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

		Log.d("", "sub: " + mMessage.getSubscriber());
		// The owner block is shown only when the subscriber has a name; getSubscriber itself is
		// assumed non-null.
		if (mMessage.getSubscriber().getName() != null) {
			findViewById(R.id.owner_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.owner_name)).setText(mMessage.getSubscriber().getName());
			((TextView) findViewById(R.id.owner_city)).setText(mMessage.getSubscriber().getCity());
			if (mMessage.getSubscriber().getImage() != null) {
				// The image address is the base returned by stagingOrProdURL(true) followed by the
				// thumb path, with the placeholder drawable shown until it loads.
				MImageLoader.displayImage(MessageDetailActivity.this, HttpUtils.stagingOrProdURL(true) + mMessage.getSubscriber().getImage().getThumb(),
						((ImageView) findViewById(R.id.owner_image)), R.drawable.profile_placeholder);
			}
			findViewById(R.id.owner_layout).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(MessageDetailActivity.this, UserProfileActivity.class);
					i.putExtra("sub_id", mMessage.getSubscriber().getId());
					startActivity(i);
				}
			});
		} else {
			findViewById(R.id.owner_layout).setVisibility(View.GONE);
		}

		findViewById(R.id.label_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareNews();
			}
		});

		findViewById(R.id.label_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showConfirmationDialog(mMessage.getId());
			}
		});

		// Starts the count request; the comment label shows the loading text until the reply
		// arrives.
		getCommentCount(mMessage.getId());
		findViewById(R.id.label_comment).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCommentDialog();
			}
		});

		// check  for sponsor from message

		if (mMessage.getSponsor() != null && mMessage.getSponsor().getSmall_image() != null
				&& (!mMessage.getSponsor().getSmall_image().equals("null"))) {
			// The sponsor banner needs a sponsor with a small image whose value is not the literal
			// text "null".
			showSponsor();
		} else {
			findViewById(R.id.sponsor_img).setVisibility(View.GONE);
		}

		// The add button and its delimiter are hidden on this screen whatever the message holds.
		findViewById(R.id.btn_add).setVisibility(View.GONE);
		findViewById(R.id.delim2).setVisibility(View.GONE);

		initImageViewPager();

	}

	private void shareNews() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String market_url = "https://play.google.com/store/apps/details?id=" + getPackageName();
		String share_text_android_market = "Download " + getString(getApplicationInfo().labelRes) + " application from  " + market_url;
		// replace works on non-overlapping pairs, so "a\n\n\n\nb" becomes "a\n\nb" and "a\n\n\nb"
		// becomes "a\n\nb".
		String simpleText = Html.fromHtml(mMessage.getText()).toString().replace("\n\n", "\n");
		// The shared text is the title, a blank line, the plain body, another blank line and the
		// store link built from this package's name.
		shareIntent.putExtra(Intent.EXTRA_TEXT, mMessage.getTitle() + "\n\n" + simpleText +
			"\n\n" + share_text_android_market);
		startActivity(shareIntent);
	}

	protected void showCommentDialog() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_comment, null);

		// The tip toast appears each time the dialog opens.
		Toast.makeText(getApplicationContext(), getString(R.string.profile_view_tip), Toast.LENGTH_LONG).show();
		mCommentDialog = new Dialog(this);
		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.getWindow().setGravity(Gravity.CENTER);
		mCommentDialog.setContentView(v);
		mCommentDialog.show();
		// The layout is set after show so the dialog window stretches to full width.
		mCommentDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mList = (ListView) v.findViewById(R.id.lv);

		// A positive count fetches the list; otherwise the list is hidden and the "no comment"
		// view is shown.
		if (mCommentCount > 0) {
			getComments(mMessage.getId());
		} else {
			mCommentDialog.findViewById(R.id.lv).setVisibility(View.GONE);
			mCommentDialog.findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
		}

		v.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String comment_text = ((EditText) v.findViewById(R.id.edit_message)).getText().toString();
				// Empty input sends nothing; text made only of spaces still counts as non-empty
				// and is sent.
				if(comment_text != null && comment_text.length() != 0) {
					sendComment(comment_text);
				}
			}
		});

		mCommentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				getCommentCount(mMessage.getId());
			}
		});

	}

	protected void sendComment(String comment_text) {
		// The input area is hidden behind the loading view until the request ends.
		enableSpinner();
		// %d formats the long id, so id 42 gives "/api/notification/42/comment".
		final String path = String.format("/api/notification/%d/comment", mMessage.getId());
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("text", comment_text);
		WebServiceNew.sendRequest(this, "post", path, paramsBundle, new WebServiceNew.ResponseHandler() {

			@Override
			public void onSuccess(String content) {
				boolean isSuccess = true;
				JSONObject reply = null;
				try {
					reply = new JSONObject(content);
					// Any value of "success" other than 1 is treated as a failed send; a missing
					// key throws and falls to the catch, which reports a failed send too.
					if (1 != reply.getInt("success")) {
						isSuccess = false;
					}
					disableSpinner();
					if (isSuccess) {
						Toast.makeText(MessageDetailActivity.this, "Comment Sent", Toast.LENGTH_SHORT).show();
						((EditText) mCommentDialog.findViewById(R.id.edit_message)).setText("");

						// Clearing the adapter also empties mComments, which backs it, before the
						// reload replaces both.
						if(mCommentAdapter != null) {
							mCommentAdapter.clear();
							mCommentAdapter.notifyDataSetChanged();
						}

						getComments(mMessage.getId());
					} else {
						AppUtil.showErrorDialog("Comment not sent. Try again", MessageDetailActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					disableSpinner();
					AppUtil.showErrorDialog("Comment not sent. Try again", MessageDetailActivity.this);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				disableSpinner();
				// The failure content is shown unchanged as the dialog text.
				showErrorDialog(content);
			}
		});

	}

	private void enableSpinner() {
		mCommentDialog.findViewById(R.id.layout_comment).setVisibility(View.GONE);
		mCommentDialog.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
	}

	private void disableSpinner() {
		mCommentDialog.findViewById(R.id.layout_loading).setVisibility(View.GONE);
		mCommentDialog.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);

	}

	private void getComments(long id) {
		enableSpinner();
		// The path is built from mMessage's id, for example "/api/notification/42/comments".
		final String path = String.format("/api/notification/%d/comments", mMessage.getId());
		Bundle paramsBundle = new Bundle();
		WebServiceNew.sendRequest(this, "get", path, paramsBundle, new WebServiceNew.ResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// The spinner is hidden here and again when parsing ends; hiding it twice has no
				// further effect.
				disableSpinner();
				new ParseComments().execute(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				disableSpinner();
				showErrorDialog(content);
			}
		});
	}

	private void getCommentCount(long id) {
		((TextView) findViewById(R.id.label_comment)).setText(getString(R.string.load_comments));
		final String path = String.format("/api/notification/%d/comment/count", mMessage.getId());
		Bundle paramsBundle = new Bundle();
		WebServiceNew.sendRequest(this, "get", path, paramsBundle, new WebServiceNew.ResponseHandler() {

			@Override
			public void onSuccess(String content) {
				findViewById(R.id.label_comment).setEnabled(true);
				parseCommentCount(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Only a failure whose content equals the no_connection string counts as offline.
				// In that case the label turns to "No internet" and is disabled, so the dialog
				// can't be opened until a later count succeeds. Any other failure shows an error
				// dialog.
				if (!getString(R.string.no_connection).equals(content)) {
					showErrorDialog(content);
				} else {
					((TextView) findViewById(R.id.label_comment)).setText("No internet");
					Toast.makeText(MessageDetailActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					findViewById(R.id.label_comment).setEnabled(false);
				}
			}
		});
	}

	private void showSponsor() {
		findViewById(R.id.sponsor_img).setVisibility(View.VISIBLE);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The display width in pixels is the slide distance, so the banner starts one full screen
		// width to the left.
		int width = display.getWidth();

		// slide the sponsor image in from the left once it has loaded
		final TranslateAnimation animation = new TranslateAnimation(-width, 0.0f, 0.0f, 0.0f);
		// The slide takes 3000 ms, runs once and, with fillAfter, keeps the banner at its final
		// position.
		animation.setDuration(3000);
		animation.setRepeatCount(0);
		animation.setFillAfter(true);

		MImageLoader.displayImage(MessageDetailActivity.this, HttpUtils.stagingOrProdURL(true) + mMessage.getSponsor().getSmall_image(),
				((ImageView) findViewById(R.id.sponsor_img)), R.drawable.stub_image, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The slide starts only after a completed load; a failed load leaves the
						// stub image in place with no animation.
						findViewById(R.id.sponsor_img).startAnimation(animation);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		findViewById(R.id.sponsor_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tap opens the large image dialog if there is one, otherwise the action URL in
				// a viewer; with neither, nothing happens.
				if (mMessage.getSponsor().getLarge_image() != null) {
					showSponsorImageDialog();
				} else if (mMessage.getSponsor().getAction_url() != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mMessage.getSponsor().getAction_url()));
					MessageDetailActivity.this.startActivity(i);
				}
			}
		});

	}

	// Show Sponsor Image Dialog
	protected void showSponsorImageDialog() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_sponsor, null);

		// Uses the full-screen black theme with no title bar.
		final Dialog dialog = new Dialog(MessageDetailActivity.this, android.R.style.Theme_Black_NoTitleBar);

		MImageLoader.displayImage(MessageDetailActivity.this, HttpUtils.stagingOrProdURL(true) + mMessage.getSponsor().getLarge_image(),
				(ImageView) v.findViewById(R.id.image), R.drawable.stub_image);
		v.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMessage.getSponsor().getAction_url() != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mMessage.getSponsor().getAction_url()));
					MessageDetailActivity.this.startActivity(i);
				} else {
					Log.d("SPONSOR", "NO ACTION");
				}
			}
		});
		v.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		dialog.setContentView(v);
		dialog.show();
	}

	private void initImageViewPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		ImagePagerAdapter fragmentAdapter = new ImagePagerAdapter(this, viewPager, indicator, true);

		if (mMessage.getImages() != null && mMessage.getImages().size() > 0 && !mMessage.getImages().isEmpty()) {

			// The page indicator is hidden when there is a single image.
			if (mMessage.getImages().size() == 1) {
				indicator.setVisibility(View.GONE);
			} else {
				indicator.setVisibility(View.VISIBLE);
			}

			for (int i = 0; i < mMessage.getImages().size(); i++) {
				String url = mMessage.getImages().get(i).getMain();
				Bundle args = new Bundle();
				args.putString("image_url", url);
				// Each page gets its own main image URL plus the whole image list, so one page can
				// reach the full set.
				args.putParcelableArrayList("all_images", mMessage.getImages());
				fragmentAdapter.addImage(ImagePagerAdapter.ImageFragment.class, args);
			}
		} else {
			// With no images the whole pager area is hidden.
			findViewById(R.id.pager_layout).setVisibility(View.GONE);
		}
	}

	class ParseComments extends AsyncTask<String, Void, ArrayList<Comment>> {

		@Override
		protected ArrayList<Comment> doInBackground(String... response) {
			String data = response[0];
			ArrayList<Comment> items = new ArrayList<Comment>();
			try {
				GsonBuilder builder = new GsonBuilder();
				// Comment dates must use this pattern, with a numeric zone offset such as +0000 at
				// the end.
				builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Type collectionType = new TypeToken<List<Comment>>() {

				}.getType();
				Gson gson = builder.create();
				// Gson gives null for empty input, which is taken as an empty list, as is bad
				// JSON.
				items = gson.fromJson(data, collectionType);
				if (items == null) items = new ArrayList<Comment>();
			} catch (JsonSyntaxException e) {
				// On bad JSON, items keeps the empty list made above, so the caller never gets
				// null.
				if (Preferences.DEBUG) {
					Log.e(TAG, "ParseItems", e);
				}
			}
			if (Preferences.DEBUG) {
				Log.d(TAG, "Parsed Items:\n " + items.toString());
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) {

			disableSpinner();
			mComments = result;
			// An empty result creates no adapter, so the dialog keeps whatever it showed before.
			if (!mComments.isEmpty()) {
				// The adapter wraps mComments directly, so later clear calls on the adapter empty
				// that list.
				mCommentAdapter = new CommentAdapter(MessageDetailActivity.this, android.R.layout.simple_list_item_1, mComments);
				mList.setAdapter(mCommentAdapter);
				mList.setVisibility(View.VISIBLE);
				mCommentDialog.findViewById(R.id.no_comment).setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}
	}

	private void showUserProfile(long subscriber_id) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("sub_id", subscriber_id);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("opened");
		filter.addAction("get_comments");
		filter.addAction("send_comments");
		filter.addAction("get_comment_count");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showConfirmationDialog(final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete message?");
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the local copy by its server id and closes the screen; nothing is sent
				// to the server.
				mDatabase.deleteByServerId("messages", id);
				// finish closes this screen right after the row is removed, returning to whatever
				// screen started it.
				finish();
			}
		});
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Sets is_read to 1 on the local row matching the message's server id, then posts the opened
	 * notice and ignores its reply. Nothing here changes mMessage itself.
	 */
	private void triggerOpened() {
		DbAdapter adapter = new DbAdapter(this);
		ContentValues cv = new ContentValues();
		cv.put("is_read", 1);
		adapter.updateByServerId("messages", mMessage.getId(), cv);
		// String.valueOf formats the id for %s, so id 42 gives "/api/opened/42".
		final String path = String.format("/api/opened/%s", String.valueOf(mMessage.getId()));
		Bundle paramsBundle = new Bundle();
		WebServiceNew.sendRequest(this, "post", path, paramsBundle, new WebServiceNew.ResponseHandler() {

			@Override
			public void onSuccess(String content) {
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}

	/**
	 * A shared error dialog whose OK button cancels it; it is used for server failure content and
	 * for unparseable count replies.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	protected void parseCommentCount(String content) {
		try {
			// The reply must be a JSON object with an integer "count"; a missing key or bad JSON
			// goes to the catch.
			JSONObject reply = new JSONObject(content);
			mCommentCount = reply.getInt("count");
			((TextView) findViewById(R.id.label_comment)).setText(String.format(getResources().getString(R.string.comments), mCommentCount));
			// A successful count parse is what marks an unread message as opened.
			if (!mMessage.isRead()) {
				triggerOpened();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			((TextView) findViewById(R.id.label_comment)).setText(String.format(getResources().getString(R.string.comments), mCommentCount));
			showErrorDialog(content);
		}
	}

	class CommentAdapter extends ArrayAdapter<Comment> {
		public CommentAdapter(Context context, int textViewResourceId, List<Comment> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the holder created when it was first inflated; only new rows
			// are inflated and tagged.
			View rowView = convertView;
			if (rowView == null) {
				// Get a new instance of the row layout view
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_comment, parent, false);

				// Hold the view objects in an object, that way the don't need
				// to be "re-finded"
				ViewHolder holder = new ViewHolder(rowView);
				rowView.setTag(holder);
			}
			/** Set data to your Views. */

			ViewHolder holder = (ViewHolder) rowView.getTag();
			// The rows read from mCommentAdapter, which is this adapter once ParseComments has set
			// it on the list.
			holder.name.setText(mCommentAdapter.getItem(position).getName());
			holder.text.setText(mCommentAdapter.getItem(position).getText());
			holder.date.setText(mCommentAdapter.getItem(position).getDuration());
			// A comment without an image gets no address, so the loader shows the placeholder
			// instead of whatever image the recycled row last showed.
			MImageLoader.displayImage(MessageDetailActivity.this, mCommentAdapter.getItem(position).getImage() != null ? HttpUtils.stagingOrProdURL(true) + mCommentAdapter.getItem(position).getImage().getThumb() : null,
					holder.user_image, R.drawable.profile_placeholder);

			holder.user_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The item is looked up when the tap happens and opens that commenter's
					// profile by subscriber id.
					showUserProfile(getItem(position).getSubscriberId());
				}
			});
			return rowView;
		}

		// Your "view holder" that holds references to each subview
		private class ViewHolder {
			/**
			 * Filled once per inflated row from the row_comment layout ids and reused every time
			 * that row is recycled.
			 */
			public TextView text, name, date;
			public ImageView user_image;

			public ViewHolder(View v) {
				text = (TextView) v.findViewById(R.id.text);
				name = (TextView) v.findViewById(R.id.name);
				date = (TextView) v.findViewById(R.id.dttm);
				user_image = (ImageView) v.findViewById(R.id.user_image);
			}
		}
	}
}
