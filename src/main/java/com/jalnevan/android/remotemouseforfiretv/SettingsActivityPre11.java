/*
 * Shows the settings as a classic PreferenceActivity. onPostCreate fills an empty screen with a
 * General category and the general preferences XML, and hooks the mouse speed preference to a
 * listener that applies the stored speed to MouseSpeedController. Orientation is fixed, and on
 * Honeycomb and later the action bar Up button calls DeviceUtils.navigateUp.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.List;

public class SettingsActivityPre11 extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setupActionBar();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar is only called on Honeycomb and later, where the action bar exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            DeviceUtils.navigateUp(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupGeneralPreferences();
	}
	
	private void setupGeneralPreferences() {
		// isSimplePreferences returns true, so this branch always runs and onIsMultiPane is always
		// false.
		if(isSimplePreferences(this)) {
			// The empty XML gives a root screen, so the category can be added first and the
			// general preferences loaded next are appended after it.
			addPreferencesFromResource(R.xml.pref_general_empty);
			
            PreferenceCategory cat = new PreferenceCategory(this);
            cat.setTitle(R.string.pref_header_general);
            getPreferenceScreen().addPreference(cat);
			
			addPreferencesFromResource(R.xml.pref_general);
			SeekBarPreference pref = (SeekBarPreference)findPreference("pref_key_mouse_speed");
			if(pref != null) {
				pref.setOnPreferenceChangeListener(mouseSpeedListener);
			}
		}
	}
	
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits of screenLayout and compares them with the extra-large size
		// class.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static boolean isSimplePreferences(Context context) {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		if(!isSimplePreferences(this)) {
			
		}
	}
	
	/**
	 * Sets a preference's summary from its new value. A ListPreference shows the label of the
	 * matching entry, or none when the value is not found (index -1). A RingtonePreference shows
	 * the silent string for an empty value; otherwise it shows the ringtone's title, or none when
	 * the ringtone can't be loaded. Any other preference shows the value as text. Returning true
	 * accepts the change.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			if(preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference)preference;
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
			} else if(preference instanceof RingtonePreference) {
				if(TextUtils.isEmpty(stringValue)) {
					preference.setSummary(R.string.pref_ringtone_silent);
				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
					if(ringtone == null) {
						preference.setSummary(null);
					} else {
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};
	
	/**
	 * SeekBarPreference persists its value before calling the change listener, so reading the
	 * stored speed through Prefs here gets the new value, or the restored one after a cancel.
	 * Returning true lets the change stand.
	 */
	private Preference.OnPreferenceChangeListener mouseSpeedListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			try {
				if(preference != null) {
					if(preference.getKey().equals("pref_key_mouse_speed")) {
						SeekBarPreference speedPref = (SeekBarPreference)findPreference("pref_key_mouse_speed");
						if(speedPref != null) {
							int speed = Prefs.getInt(SettingsActivityPre11.this, "pref_key_mouse_speed", 25);
							MouseSpeedController.setSensitivity(speed);
						}
					}
				}
			} catch(Exception err) {
				
			}
			return true;
		}
	};

}
