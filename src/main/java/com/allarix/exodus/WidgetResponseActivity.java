/*
 * Shows no screen of its own: it reads a string preference and opens the settings activity for "0"
 * or the theme manager for "1", then closes itself. Any other value, including an empty string,
 * starts nothing.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Takes action based on the target set for the Exodus widget
 *
 */
public class WidgetResponseActivity extends Activity {
	
	private static final String WIDGET_TARGET_ACT_SETTINGS = "0";
	private static final String WIDGET_TARGET_ACT_THEMES = "1";
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // load widget target preference value
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		// When the preference has never been stored, the settings target is used.
		String targetActPref = shared.getString("SHARED_PREFS_WIDGET_TARGET_ACT", WIDGET_TARGET_ACT_SETTINGS);
		
		Intent nextActIntent = null;
		if (!targetActPref.equals("")) {
			// Determine the activity user wishes to start
			Class<?> nextActClass = null;
			if (targetActPref.equals(WIDGET_TARGET_ACT_SETTINGS))
				nextActClass = SettingsActivity.class;
			else if (targetActPref.equals(WIDGET_TARGET_ACT_THEMES))
				nextActClass = ThemeManager.class;
			
			if (nextActClass != null)
				nextActIntent = new Intent(this, nextActClass);
		}

		if (nextActIntent != null)
			startActivity(nextActIntent);
		
        // Runs on every path, so the activity closes whether or not another was started.
        finish();
    }
}
