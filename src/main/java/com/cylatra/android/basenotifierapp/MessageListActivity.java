/*
 * Shows the notification messages stored in the local "messages" table, newest row first, in a
 * pull-to-refresh list, and fetches new ones from /api/notifications. On start it may first post
 * the stored registration token, and then it fetches either way. Each fetch sends the stored
 * last_updated_at. ParseMessageResponse parses the reply off the main thread, inserts the rows and
 * requeries the shared cursor, which refreshes the list. Two flags coordinate this:
 * mPendingMessages blocks overlapping fetches, and mPullToRefresh records whether a pull gesture
 * opened the list header that must be closed. It also checks location and can offer the system
 * location settings.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cylatra.android.basenotifierapp.data.DbAdapter;
import com.cylatra.android.basenotifierapp.data.Message;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.MyLocation;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;
import com.cylatra.android.basenotifierapp.widget.MImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

public class MessageListActivity extends BaseSlidingFragmentActivity {

	private static final String TAG = "MessageListActivity";
	private PullToRefreshListView mMessageList;
	private Cursor mCursor;
	private DbAdapter mDatabase;
	/**
	 * True only while a refresh started by the pull gesture is outstanding; every completion path
	 * closes the header and resets it to false.
	 */
	private boolean mPullToRefresh = false;
	/**
	 * Set while a fetch is in flight; getMessages ignores calls until onPostExecute or a failure
	 * clears it.
	 */
	private boolean mPendingMessages = false;
	private boolean mRegistered;
	private Dialog mPg;
	private LocalBroadcastManager mBroadcastManager;
	private MyLocation mMyLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mDatabase = new DbAdapter(this);
		IntentFilter iF = new IntentFilter();
		iF.addAction("get_messages");
		mRegistered = true;

		mMessageList = (PullToRefreshListView) findViewById(R.id.message_list);
		mMessageList.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {

			@Override
			public void updateUI() {
				// Set before either branch so that whichever path ends the refresh (the offline
				// branch, onFailure or onPostExecute) knows the pull header is open and must be
				// closed.
				mPullToRefresh = true;
				if (AppUtil.isConnected(MessageListActivity.this)) {
					getMessages();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.connection_not_available, Toast.LENGTH_SHORT)
							.show();
					if (mPullToRefresh) {
						// No fetch runs when offline, so nothing else would close the header the
						// pull opened.
						mMessageList.getListHeaderView().close(0);
					}
					mPullToRefresh = false;
				}
			}

			@Override
			public void updateBackground() {
			}

			@Override
			public void onUpdateStart() {
			}
		});

		// Ordering by _ID descending puts the most recently inserted rows on top, which is why
		// onPostExecute inserts each batch in reverse.
		mCursor = mDatabase.getAll("messages", null, null, null,
				BaseColumns._ID + " DESC");
		MessageAdapter message_adapter = new MessageAdapter(this, mCursor);
		mMessageList.setAdapter(message_adapter);

		String regId = SharedPreferencesUtil.getSharedPreferencesString(
				getApplicationContext(), "registration_token", null);
		// Push defaults to on when never set, so only a stored token is needed to take the
		// registration path.
		boolean push_on = SharedPreferencesUtil.getSharedPreferencesBoolean(
				getApplicationContext(), "push_notification", true);
		if (AppUtil.isConnected(this)) {
			// On the registration path getMessages runs from the token post's callbacks rather
			// than here. When offline, neither call happens and only the banner is shown.
			if (regId != null && push_on) {
				saveRegistrationToken(regId);
			} else {
				getMessages();
			}
			findViewById(R.id.no_connection).setVisibility(View.GONE);
		} else {
			findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
		}
		// Tapping the banner only hides it and does not retry the fetch.
		findViewById(R.id.no_connection).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						findViewById(R.id.no_connection).setVisibility(
								View.GONE);
					}
				});
		mMyLocation = new MyLocation(this, null);
		boolean loc_enable = mMyLocation.getLocation();
		// When getLocation reports false, the user is offered the system location settings.
		if (!loc_enable) {
			String title = getResources().getString(R.string.loc_disabled);
			showSettingsDialog(title, MessageListActivity.this);
		}
	}

	/**
	 * The given text becomes the dialog's message under a fixed title. The positive button opens
	 * the location source settings from this activity, and the negative button only dismisses.
	 */
	public void showSettingsDialog(String title, Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(context.getString(R.string.alert));
		alertDialog.setMessage(title);
		alertDialog.setPositiveButton(getString(R.string.settings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent settingsIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						MessageListActivity.this.startActivity(settingsIntent);
						dialog.dismiss();
					}
				});
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mRegistered) {
			IntentFilter iF = new IntentFilter();
			iF.addAction("get_messages");
			mRegistered = true;
		}
		if (mCursor != null) {
			// Re-runs the query so that rows changed while the activity was paused show up in the
			// list.
			mCursor.requery();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mRegistered = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor opened in onCreate is owned by this activity and is closed only here.
		mCursor.close();
	}

	/**
	 * Starts at most one fetch at a time. A call made while one is pending is only logged and does
	 * not restart the pull header.
	 */
	private void getMessages() {
		if (!mPendingMessages) {
			mPendingMessages = true;

			String last_updated_at = SharedPreferencesUtil
					.getSharedPreferencesString(getApplicationContext(),
							"last_updated_at", null);
			Bundle paramsBundle = new Bundle();
			// With no stored timestamp the parameter is left out entirely rather than sent empty.
			if (last_updated_at != null) {
				paramsBundle.putString("last_updated_at", last_updated_at);
			}
			WebServiceNew.sendRequest(this, "get", "/api/notifications",
					paramsBundle, new WebServiceNew.ResponseHandler() {

						@Override
						public void onSuccess(String response) {
							if (mPg != null && mPg.isShowing()) {
								mPg.dismiss();
							}
							// mPendingMessages stays true until the parse finishes in
							// onPostExecute, so a pull during parsing is ignored.
							new ParseMessageResponse().execute(response);
						}

						@Override
						public void onFailure(Throwable e, String content) {
							if (Preferences.DEBUG) {
								Log.i(TAG, "Error::" + content);
							}
							// Without clearing the flag here, every later refresh would be ignored
							// after a single failed request.
							mPendingMessages = false;
							if (mPullToRefresh) {
								mMessageList.getListHeaderView().close(0);
							}
							mPullToRefresh = false;
						}
					});
		} else {
			if (Preferences.DEBUG) {
				Log.d(TAG, "*****Please wait there are pending request, can not refresh list!!");
			}
		}
	}

	/**
	 * Posts the push registration token, then fetches messages whatever the outcome, so a failed
	 * registration never blocks the list.
	 */
	private void saveRegistrationToken(String regId) {
		// The shared client carries the X-AUTH-KEY header when one is stored.
		AsyncHttpClient client = NotifyMeHttpClient.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString("token", regId);
		String url = HttpUtils.getUri(
				HttpUtils.stagingOrProdURL(false),
				"/api/registration_token", -1, bundle, false).toString();
		client.post(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response, Bundle headers) {
				Log.d(TAG, response);
				getMessages();
			}

			@Override
			public void onFailure(Throwable e, String content) {
				getMessages();
			}

			@Override
			public void onNotModified() {
			}
		});
	}

	private void showMessageDetails(Message message) {
		Intent intent = new Intent(MessageListActivity.this,
				MessageDetailActivity.class);
		intent.putExtra("message", message);
		startActivity(intent);
	}

	/**
	 * getView inflates and binds each row itself from the cursor, so it does not rely on newView
	 * or bindView.
	 */
	private class MessageAdapter extends CursorAdapter {

		public MessageAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View arg0, Context arg1, Cursor arg2) {

		}

		@Override
		public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			boolean isImageAvailable = false;
			rowView = convertView;

			// When the cursor cannot move to the position, the recycled view is returned
			// unchanged.
			if (getCursor().moveToPosition(position)) {
				ViewHolder holder;
				if (rowView == null) {

					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.row_message, parent,
							false);
					holder = new ViewHolder(rowView);
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}

				// Built from the current row and captured by the click listener, so a tap opens
				// this row's message even after the cursor has moved on.
				final Message message = new Message(getCursor());
				if (message.getDisplayImage() != null) {
					isImageAvailable = true;
					MImageLoader
							.displayImage(
									MessageListActivity.this,
									HttpUtils.stagingOrProdURL(true)
											+ message.getDisplayImage(),
									holder.thumb, R.drawable.stub_image);
				}

				// Visibility is set in both cases because recycled rows keep the previous row's
				// state.
				if (!isImageAvailable) {
					holder.thumb.setVisibility(View.GONE);
				} else {
					holder.thumb.setVisibility(View.VISIBLE);
				}

				holder.title.setText(message.getTitle());
				// Both branches set the typeface and background, so a recycled unread row does not
				// leak bold text into a read one.
				if (!message.isRead()) {
					holder.title.setTypeface(null, Typeface.BOLD);
					rowView.setBackgroundResource(R.drawable.row_selector_unread);
				} else {
					holder.title.setTypeface(null, Typeface.NORMAL);
					rowView.setBackgroundResource(R.drawable.row_selector_read);
				}
				holder.date.setText(message.getDuration());
				if (message.getSubscriber().getName() != null) {
					holder.source_name.setVisibility(View.VISIBLE);
					holder.source_name.setText("by "
							+ message.getSubscriber().getName());
				} else {
					// INVISIBLE keeps the label's space in the row layout, unlike GONE.
					holder.source_name.setVisibility(View.INVISIBLE);
				}

				rowView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMessageDetails(message);
					}
				});
			}
			return rowView;
		}

		/**
		 * Looks up the row's four child views once per inflated row and is kept in the row's tag
		 * for reuse.
		 */
		private class ViewHolder {
			
			public TextView title;
			public TextView source_name;
			public ImageView thumb;
			public TextView date;

			public ViewHolder(View row) {
				title = (TextView) row.findViewById(R.id.message_title);
				source_name = (TextView) row.findViewById(R.id.source_name);
				thumb = (ImageView) row.findViewById(R.id.thumb);
				date = (TextView) row.findViewById(R.id.date);
			}
		}
	}

	/**
	 * Turns the JSON response into Message objects with Gson in the background, then stores them
	 * and refreshes the list on the main thread.
	 */
	private class ParseMessageResponse extends
			AsyncTask<String, Void, ArrayList<Message>> {

		@Override
		protected ArrayList<Message> doInBackground(String... params) {
			String response = params[0];
			ArrayList<Message> messages = new ArrayList<Message>();
			try {
				GsonBuilder builder = new GsonBuilder();
				// Z expects a numeric zone offset such as +0000 at the end of each timestamp.
				builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Type listType = new TypeToken<List<Message>>() {
				}.getType();
				// On a syntax error the empty list created above is returned. Gson returns null
				// for an empty response, which onPostExecute checks for.
				messages = builder.create().fromJson(response, listType);

			} catch (JsonSyntaxException e) {
				if (Preferences.DEBUG) {
					Log.e(TAG, "ParseItems", e);
				}
			}
			if (Preferences.DEBUG) {
				Log.d(TAG, "Parsed Items:\n " + messages);
			}
			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<Message> result) {
			super.onPostExecute(result);
			// Cleared first so a new fetch is allowed even if storing the rows fails later.
			mPendingMessages = false;
			if (mPullToRefresh) {
				mMessageList.getListHeaderView().close(0);
			}
			mPullToRefresh = false;

			DbAdapter db = new DbAdapter(MessageListActivity.this);
			if (result != null) {
				// Inserting from last to first gives element 0 the highest _ID. For example, [A,
				// B, C] is inserted as C, B, A, so A appears at the top of the list.
				for (int i = result.size() - 1; i >= 0; i--) {
					db.create("messages", result.get(i).getValues());
				}
			}
			// Element 0 is treated as the newest, so its updatedAt becomes the starting point of
			// the next fetch. An empty result keeps the previous value.
			if (result != null && result.size() > 0) {
				SharedPreferencesUtil.putSharedPreferencesString(
						getApplicationContext(), "last_updated_at",
						result.get(0).getUpdatedAt());
			}

			mCursor.requery();
		}
	}
}
