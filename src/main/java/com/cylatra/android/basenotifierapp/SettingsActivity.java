/*
 * Binds each of the four check boxes to one boolean preference through initCheckBox, which shows
 * the stored value, or the given default when none is stored, and saves every change. Push and
 * sound default to on; vibrate and both default to off.
 */
package com.cylatra.android.basenotifierapp;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cylatra.android.basenotifierapp.util.SharedPreferencesUtil;
import com.google.android.gcm.GCMRegistrar;

/**
 * Notification settings, each check box saved at once under the key that MessageListActivity and
 * GCMIntentService read. Turning push off unregisters from GCM; turning it on registers again.
 */
public class SettingsActivity extends BaseSlidingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		initCheckBox(R.id.check_push, Constants.PUSH_NOTIFICATION, true);
		initCheckBox(R.id.check_sound, "sound", true);
		initCheckBox(R.id.check_vibrate, "vibrate", false);
		initCheckBox(R.id.check_both, "both", false);
	}

	/**
	 * The stored value is applied before the listener is attached, so restoring the saved state on
	 * create never writes the preference back or calls GCM.
	 */
	private void initCheckBox(int id, final String key, boolean defValue) {
		CheckBox box = (CheckBox) findViewById(id);
		box.setChecked(SharedPreferencesUtil.getSharedPreferencesBoolean(this, key, defValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesUtil.putSharedPreferencesBoolean(SettingsActivity.this, key, isChecked);
				// Only the push key touches GCM; changes to the sound, vibrate and both boxes are
				// just saved.
				if (Constants.PUSH_NOTIFICATION.equals(key) && isChecked) {
					GCMRegistrar.register(SettingsActivity.this, GCMIntentService.SENDER_ID);
				} else if (Constants.PUSH_NOTIFICATION.equals(key)) {
					GCMRegistrar.unregister(SettingsActivity.this);
				}
			}
		});
	}
}
