/*
 * Registration screen that collects account details and an optional profile photo, posts them as a
 * multipart request to /api/register, and on success stores the returned API key and closes with
 * RESULT_OK. The photo comes from the gallery or the camera through onActivityResult, which
 * records the file path and MIME type in mImagePath and mImageType for register() to attach later,
 * and shows a rotated preview. mFileUri must be set by startCameraActivity before the camera
 * returns and is carried across recreation by onSaveInstanceState and onCreate. The server reply
 * is parsed with Gson on a background task, whose result step calls loadGCMid and saves the key
 * under "X-AUTH-KEY". A privacy-policy link fetches /api/policy and shows its text in a dialog.
 */
package com.cylatra.android.basenotifierapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.cylatra.android.basenotifierapp.data.Config;
import com.cylatra.android.basenotifierapp.data.UserAuthToken;
import com.cylatra.android.basenotifierapp.http.Request;
import com.cylatra.android.basenotifierapp.http.WebServiceNew;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SherlockActivity {
	
	private static final String TAG = "RegisterActivity";
	private Config mConfig;
	private ImageView mImageView;
	/**
	 * Absolute path of the chosen photo, null until a gallery or camera result arrives; register()
	 * adds the profile picture part only when this is non-null.
	 */
	private String mImagePath;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT; CAMERA_PHOTO reads the photo back from
	 * here, since the result intent is not used for that case.
	 */
	private Uri mFileUri;
	/**
	 * MIME type reported for the chosen photo; when null, register() falls back to "image/jpeg".
	 */
	private String mImageType;
	/**
	 * One progress dialog shared by the policy fetch and the registration request; every callback
	 * dismisses it only if it is non-null and still showing.
	 */
	private Dialog mPg;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);	
		// After recreation the saved capture target is restored here, so a CAMERA_PHOTO result
		// delivered to the new instance can still find the file.
		if (savedInstanceState != null) {
			mFileUri = savedInstanceState.getParcelable("file_uri");
		}
		mConfig=Config.getConfig(this);
		getSupportActionBar().hide();
		mImageView=(ImageView)findViewById(R.id.user_image);
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				register();
			}
		});
		findViewById(R.id.user_image).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDialog();
			}
		});
		findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadTandC();
			}
		});
	}
	/**
	 * Sends a GET to /api/policy with an empty parameter bundle; both callbacks dismiss the
	 * progress dialog before doing anything else, then either parse the reply or show the failure
	 * content through AppUtil.
	 */
	private void loadTandC() {
        mPg = ProgressDialog.show(this,getString(R.string.loading));
        Bundle b=new Bundle();
        WebServiceNew.sendRequest(this, "get", "/api/policy", b, new WebServiceNew.ResponseHandler() {
            
            @Override
            public void onSuccess(String response) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                parseTandC(response);
            }
            
            @Override
            public void onFailure(Throwable e, String content) {
                if (mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                AppUtil.showErrorDialog(content, RegisterActivity.this);
            }
        });
    }
	private void parseTandC(String response) {
        try {
            JSONObject json=new JSONObject(response);
            // optInt yields 0 for a missing or non-numeric "success", so such replies show
            // nothing; only a value of 1 opens the dialog.
            boolean success = json.optInt("success") == 1 ? true : false ;
            
            if(success) {
                // getString throws JSONException when "policy" is absent; the catch below only
                // prints the trace, so no dialog appears.
                showAgreeDialog(json.getString("policy"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	private void showAgreeDialog(String agree) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Privacy Policy");
		builder.setMessage(agree);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

		   public void onClick(DialogInterface dialog, int which) {
		       dialog.dismiss();
		   }
		});
		builder.show();
	}
	/**
	 * Item order matters: index 0 is gallery (GALLERY_PHOTO), index 1 is camera (CAMERA_PHOTO),
	 * matching the cases in onActivityResult.
	 */
	private void showSelectDialog() {
		
		// Positions in this array are the item indices the switch below dispatches on.
		final CharSequence[] methods = { getString(R.string.gallery), getString(R.string.camera) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_from));
		builder.setItems(methods, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item) {
				case 0:
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				    photoPickerIntent.setType("image/*");
				    startActivityForResult(photoPickerIntent, Constants.GALLERY_PHOTO);
					break;
				case 1:
					startCameraActivity();
					break;

				default:
					break;
				}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// The camera app may be in front long enough for this activity to be destroyed; its capture
	// target must outlive it.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("file_uri", mFileUri);
	}

	/**
	 * Makes sure the app image directory exists, then names the capture after the current
	 * millisecond clock so each shot gets a fresh file instead of overwriting the last one.
	 */
	private void startCameraActivity() {
		 File dir = new File(AppUtil.getDir(RegisterActivity.this));
         if(!dir.exists())
               dir.mkdirs();
         String file =String.valueOf(System.currentTimeMillis());
         
         File imgFile = new File(AppUtil.getImagePath(file, this));
         // Stored in a field because the camera writes to this location and the result intent does
         // not carry it back.
         mFileUri = Uri.fromFile(imgFile);
         Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri );
         startActivityForResult(cameraIntent, Constants.CAMERA_PHOTO);
	}
	
	 /**
	  * Both branches resolve the image's real path and MIME type, read its orientation to get a
	  * rotation, and decode a small bitmap for the preview. mImagePath keeps the file on disk, so
	  * the upload sends the original file, not the rotated preview. A result other than RESULT_OK
	  * leaves any earlier path and type unchanged.
	  */
	 @Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
	        switch(requestCode) {
	        case Constants.GALLERY_PHOTO:
	            if(resultCode == RESULT_OK){
	                Uri selectedImage = data.getData();
                    File f = new File(AppUtil.getRealPathFromURI(selectedImage, getApplicationContext()));
                    mImagePath=AppUtil.getRealPathFromURI(selectedImage, this);
                    mImageType = AppUtil.GetMimeType(this,selectedImage);
                    if(Preferences.DEBUG) {Log.d(TAG, "ImageTYpe: "+mImageType);}
                    int rotate = AppUtil.getCameraPhotoOrientation(RegisterActivity.this, selectedImage ,AppUtil.getRealPathFromURI(selectedImage, this));
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    Bitmap bmp=AppUtil.decodeFile(f, 100, 100);
                    // The matrix rotates by the orientation in degrees; for example, with rotate
                    // 90 a 100 by 60 bitmap comes out 60 by 100. The final true enables filtering
                    // during the transform.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    mImageView.setImageBitmap(rotatedBitmap);   
	            }
	            break;
	        case Constants.CAMERA_PHOTO:
	        	if(resultCode == RESULT_OK){
		            // The path comes from mFileUri, set in startCameraActivity or restored in
		            // onCreate, not from data.
		            File f = new File(AppUtil.getRealPathFromURI(mFileUri, this));
		           
	                mImagePath = AppUtil.getRealPathFromURI(mFileUri, this);
	                mImageType = AppUtil.GetMimeType(this,mFileUri);
	                if(Preferences.DEBUG) {Log.d(TAG, "ImageTYpe: "+mImageType);}
	                int rotate = AppUtil.getCameraPhotoOrientation(RegisterActivity.this, mFileUri ,AppUtil.getRealPathFromURI(mFileUri, this));
				    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    Bitmap bmp=AppUtil.decodeFile(f, 100, 100);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);		           											
				    mImageView.setImageBitmap(rotatedBitmap);
				       
		            
	        	}
	            break;
	            
	        }
	 }
	
	/**
	 * An empty registration id means the device has not registered yet, so registration is
	 * started. Otherwise the id is stored as "registration_token", and registration is repeated
	 * only when the installed versionCode exceeds the stored "prev_version" (default 1). For
	 * example, stored 3 and installed 4 triggers re-registration and stores 4; the next call
	 * compares 4 with 4 and skips it.
	 */
	public void loadGCMid(){
		GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
          // Not registered yet, so register with GCM.
              GCMRegistrar.register(this,GCMIntentService.SENDER_ID);
              
        } else {
          // Device is already registered on GCM; re-register after an app update.
          
          SharedPreferencesUtil.putSharedPreferencesString(getApplicationContext(), "registration_token", regId);
          Log.v(TAG,"GCM Already registered");
          try {
        	  
            int prev_version = SharedPreferencesUtil.getSharedPreferencesInt(this,"prev_version",1); //default to first release
            int current_version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if(Preferences.DEBUG) {
                Log.d("PREVIOUS VERSION", "" + prev_version);
                Log.d("CURRENT VERSION", "" + current_version);
            }
            if (current_version > prev_version)
            {
                GCMRegistrar.register(this,GCMIntentService.SENDER_ID);
                SharedPreferencesUtil.putSharedPreferencesInt(this,"prev_version",current_version);
            }
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
        }
	}
	
	/**
	 * Only email, password, name and city are validated, so occupation and mobile may be sent
	 * empty. The progress dialog is shown only after validation passes.
	 */
	private void register() {
		String email=((EditText)findViewById(R.id.edit_email)).getText().toString();
		String password=((EditText)findViewById(R.id.edit_password)).getText().toString();
		String name=((EditText)findViewById(R.id.edit_name)).getText().toString();
		String mobile=((EditText)findViewById(R.id.edit_mobile)).getText().toString();
		String occupation=((EditText)findViewById(R.id.edit_occupation)).getText().toString();
		String city=((EditText)findViewById(R.id.edit_city)).getText().toString();
		if(validateParams(email, password, name, city)){
			 mPg = ProgressDialog.show(this,getString(R.string.loading));
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			if(mImagePath != null) {
			FileBody fileBody;
				if ( mImageType != null){
					fileBody = new FileBody(new File(mImagePath),mImageType);
				}else{
					fileBody = new FileBody(new File(mImagePath),"image/jpeg");
				}
				reqEntity.addPart(Request.PARAM_PROFILE_PIC, fileBody);
			}
			try {
				// Typed text is sent as UTF-8; StringBody's default, US-ASCII, would turn other
				// characters into question marks.
				Charset utf8 = Charset.forName("UTF-8");
				reqEntity.addPart("email", new StringBody(email, utf8));
				reqEntity.addPart("name", new StringBody(name, utf8));
				reqEntity.addPart("passwd", new StringBody(password, utf8));
				reqEntity.addPart("city", new StringBody(city, utf8));
				reqEntity.addPart("occupation", new StringBody(occupation, utf8));
				reqEntity.addPart("phone", new StringBody(String.valueOf(mobile), utf8));
				// This part is built without the UTF-8 charset used for the typed fields above.
				reqEntity.addPart("publisher_id", new StringBody(String.valueOf(mConfig.getPublisherId())));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			// On success the dialog is dismissed first, then a non-null body is handed to
			// ParseRegisterResponse; a null body ends the flow with no message.
			WebServiceNew.sendMultiPartRequest(this, "post", "/api/register", new WebServiceNew.ResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					 if(mPg != null && mPg.isShowing()) {
							 mPg.dismiss();
					 }
					if(response != null){
						new ParseRegisterResponse().execute(response);
					}
				}
				@Override
				public void onFailure(Throwable e, String response) {
					 if(mPg != null && mPg.isShowing()) {
						 mPg.dismiss();
					 }
					 AppUtil.showErrorDialog(response, RegisterActivity.this);
				}
			},reqEntity);
		}
	}
	
	/**
	 * Checks fields in a fixed order and reports only the first empty one; with both email and
	 * city empty, only the email error is shown and false is returned.
	 */
	private boolean validateParams(String email, String password, String name, String city) {
		if(TextUtils.isEmpty(email)) {
			showErrorDialog(getString(R.string.error_email));
		} else if (TextUtils.isEmpty(password)) {
			showErrorDialog(getString(R.string.error_password));
		} else if(TextUtils.isEmpty(name)) {
			showErrorDialog(getString(R.string.error_name));
		} else if(TextUtils.isEmpty(city)) {
			showErrorDialog(getString(R.string.error_city));
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Closes any showing progress dialog first, then opens an alert whose OK button just cancels
	 * it.
	 */
	private void showErrorDialog(String msg) {
		if(mPg != null && mPg.isShowing()) {
			 mPg.dismiss();
		}
      AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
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
	
	/**
	 * Parses the register response off the UI thread into a UserAuthToken; the result step then
	 * registers for GCM, saves the key under "X-AUTH-KEY" and closes the screen, or shows the
	 * response when it holds no key.
	 */
	private class ParseRegisterResponse extends AsyncTask<String, Void, UserAuthToken>{
		/**
		 * Keeps the raw reply text so onPostExecute can show it when no API key was parsed.
		 */
		private String mResponse;

		@Override
		protected UserAuthToken doInBackground(String... params) {
			String response = params[0];
			mResponse = response;
			Gson  gson = new Gson();
			// Gson returns null for empty input, which the null check in onPostExecute covers.
			UserAuthToken auth_token=gson.fromJson(response, UserAuthToken.class);
			return auth_token;
		}

		@Override
		protected void onPostExecute(UserAuthToken result) {
			super.onPostExecute(result);
			// Either a null token or a missing API key counts as failure; the raw reply is shown
			// and the screen stays open.
			if (result == null || result.getApiKey() == null) {
				AppUtil.showErrorDialog(mResponse, RegisterActivity.this);
				return;
			}
			loadGCMid();
			SharedPreferencesUtil.putSharedPreferencesString(RegisterActivity.this, "X-AUTH-KEY", result.getApiKey());
			// RESULT_OK tells the caller that a key is now stored under "X-AUTH-KEY".
			setResult(RESULT_OK);
			finish();
		}
		
	}
}
