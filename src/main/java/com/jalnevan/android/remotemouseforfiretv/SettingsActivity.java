/*
 * Shows the settings screen on Honeycomb and later by placing a preference fragment in the
 * activity content, with the action bar Up button routed to DeviceUtils.navigateUp. The fragment
 * loads the settings XML and drops the full-screen option below KitKat. While resumed, it listens
 * for shared preference changes so that a new mouse speed is passed to MouseSpeedController.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		
        ActionBar actionBar = getActionBar();
		if(actionBar != null) { 				
			actionBar.setDisplayHomeAsUpEnabled( true);
			
		}
		// NOSENSOR ignores the orientation sensor, so the screen does not rotate with the device.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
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
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		addPreferencesFromResource(R.xml.pref_settings);
    		onSharedPreferenceChanged(null, "");
    		// Below KitKat the full-screen checkbox is removed from the general category; both
    		// lookups are null-checked in case the XML lacks either key.
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    			try {
    				PreferenceCategory pref = (PreferenceCategory) findPreference("pref_key_category_general");
    				CheckBoxPreference fullScreenMode = (CheckBoxPreference) findPreference("pref_key_full_screen_mode");
    				
    				if(pref != null && fullScreenMode != null) {
    					pref.removePreference(fullScreenMode);
    				}
    			} catch(Exception err) {
    				
    			}
    		}
    	}
    	public void onResume() {
    		super.onResume();
            PreferenceScreen screen = getPreferenceScreen();
            SharedPreferences sharedPreferences = screen.getSharedPreferences();
            // The listener is registered only between onResume and onPause, so changes made while
            // the fragment is not shown are not handled here.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    	}
    	
    	public void onPause() {
    		super.onPause();
            PreferenceScreen screen = getPreferenceScreen();
            SharedPreferences sharedPreferences = screen.getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    	}


		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the mouse speed key is acted on. The stored value (default 25) is read back
			// through Prefs rather than from the preference, then applied as the new sensitivity.
			if(key != null && key.equals("pref_key_mouse_speed")) {
				SeekBarPreference pref = (SeekBarPreference)findPreference("pref_key_mouse_speed");
				if(pref != null) {
					int speedPref = Prefs.getInt(getActivity(), "pref_key_mouse_speed", 25);
					MouseSpeedController.setSensitivity(speedPref);
				}
			}
			
		}
    }
}
