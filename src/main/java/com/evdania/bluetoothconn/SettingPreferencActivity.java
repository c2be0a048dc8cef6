/*
 * Builds its settings page in code, not from XML: two checkboxes whose values are persisted under
 * their keys in the default shared preferences. When created, it sets RESULT_OK with an intent
 * aimed at BluetoothConnActivity, so the caller sees OK however the screen is closed.
 */
package com.evdania.bluetoothconn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SettingPreferencActivity extends PreferenceActivity{
    private static final String TAG = "SettingPreferencActivity";
	private static final boolean D = true;

	/**
	 * Each setKey string is the shared-preferences key that other code must read the flag by;
	 * renaming one leaves the old stored value behind.
	 */
	private PreferenceScreen buildPreferenceScreen() {
	  PreferenceManager preferenceManager = getPreferenceManager();
	  PreferenceScreen root = preferenceManager.createPreferenceScreen(this);
      
	  CheckBoxPreference echoPref = new CheckBoxPreference(this);
	  echoPref.setKey("KEY_ECHO_PREF");
	  echoPref.setPersistent(true);
	  echoPref.setTitle("Echo Setting");
	  root.addPreference(echoPref);

	  CheckBoxPreference showRxPref = new CheckBoxPreference(this);
	  showRxPref.setKey("KEY_SHOW_RX_PREF");
	  showRxPref.setPersistent(true);
	  showRxPref.setTitle("Show Rx Text");
	  root.addPreference(showRxPref);

	  return root;

	}
	@Override
    protected void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      PreferenceScreen ps = buildPreferenceScreen();
      setPreferenceScreen(ps);
      Intent resultIntent = new Intent(this, BluetoothConnActivity.class);
      // Setting the result in onCreate, not on exit, means back-navigation still returns
      // RESULT_OK.
      setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      Log.e(TAG, "[onDestroy]");
      finish();
    }
}
