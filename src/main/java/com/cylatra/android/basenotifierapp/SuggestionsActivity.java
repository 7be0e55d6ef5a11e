/*
 * Feedback screen that sends the text typed by the user, together with the auth key saved under
 * "X-AUTH-KEY" by the registration screen, to /api/feedback. The title and input hint both come
 * from "suggestions_text" in the default SharedPreferences. Pressing send with non-empty text
 * shows a progress dialog and posts the request. parseSuggestionResponse reads the reply and shows
 * either a success dialog, whose OK finishes the activity, or a failure dialog that keeps the
 * screen open for another try.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;
import com.cylatra.android.basenotifierapp.widget.AppProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

	public class SuggestionsActivity extends BaseSlidingFragmentActivity {

	    private static final String TAG = "LoginActivity";
	    /**
	     * Read once in onCreate; if no key is stored it is null and is sent as the "token" value.
	     */
	    private String mAuthToken;
	    private Dialog mPg;
	    private LocalBroadcastManager mBroadcastManager;

	    private EditText mEdit_suggestions;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.suggestions);
	        SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(SuggestionsActivity.this);
	        // Null when the preference is unset, which leaves the title and hint empty.
	        String suggestions_text = prefs.getString("suggestions_text", null);
	        setTitle(suggestions_text);
	        mAuthToken  = SharedPreferencesUtil.getSharedPreferencesString(this, "X-AUTH-KEY", null);
	        mBroadcastManager = LocalBroadcastManager.getInstance(this);

	        mEdit_suggestions = (EditText) findViewById(R.id.edit_sugegestion);
	        mEdit_suggestions.setHint(suggestions_text);
	        findViewById(R.id.btn_send).setOnClickListener(
	                new View.OnClickListener() {

	                    @Override
	                    public void onClick(View v) {

	                        sendSuggestions();

	                    }

	                });
	    }
	    protected void sendSuggestions() {
	        // Empty input is ignored with no request and no message.
	        if( mEdit_suggestions.getText().length() > 0) {
	            mPg = AppProgressDialog.show(SuggestionsActivity.this);
	            Bundle paramsBundle =new Bundle();
	            paramsBundle.putString("token", mAuthToken);
	            paramsBundle.putString("text", mEdit_suggestions.getText().toString());

	            // The success callback leaves dismissing the progress dialog to
	            // parseSuggestionResponse, which does it on each of its paths.
	            WebServiceNew.sendRequest(SuggestionsActivity.this, "post", "/api/feedback",
	                    paramsBundle, new WebServiceNew.ResponseHandler() {
	                @Override
	                public void onSuccess(String response) {
	                    if (Preferences.DEBUG) {
	                        Log.i("MessageDetailActivity", "Response::" + response);
	                    }
	                    if (response != null) {
	                        parseSuggestionResponse(response);
	                    }

	                }

	                @Override
	                public void onFailure(Throwable e, String response) {
	                    if (mPg != null && mPg.isShowing()) {
	                        mPg.dismiss();
	                    }
	                }

	            });
	        }
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        IntentFilter suggestionFilter = new IntentFilter();
	        suggestionFilter.addAction("send_suggestions");

	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	    }


	    /**
	     * "success" must be present and equal to 1; any other value shows the retry dialog. A
	     * missing key or bad JSON throws, and the reply is shown in an error dialog.
	     */
	    protected void parseSuggestionResponse(String response) {
	        try {
	            JSONObject json = new JSONObject(response);
	            if(json.getInt("success") == 1) {
	                if (mPg != null && mPg.isShowing()) {
	                    mPg.dismiss();
	                }
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle("Success");
	                builder.setMessage("Thank you for your suggestions.");
	                // Not cancelable, so back cannot dismiss it; OK is the only way out, and it
	                // finishes the activity.
	                builder.setCancelable(false);
	                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        finish();
	                    }
	                });
	                AlertDialog dialog = builder.create();
	                dialog.show();

	            } else {
	                if (mPg != null && mPg.isShowing()) {
	                    mPg.dismiss();
	                }
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle("Failed");
	                // OK here only closes the dialog, so the user stays on the screen with their
	                // text intact.
	                builder.setMessage("Your Suggestions are not submited,please try again.");
	                builder.setCancelable(false);
	                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                AlertDialog dialog = builder.create();
	                dialog.show();
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	            // Bad JSON or a missing "success" key also ends the progress dialog, then the raw
	            // reply is shown.
	            if (mPg != null && mPg.isShowing()) {
	                mPg.dismiss();
	            }
	            AppUtil.showErrorDialog(response, this);
	        }
	    }

	}
