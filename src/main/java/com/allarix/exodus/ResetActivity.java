/*
 * Asks the user to confirm a reset; on Yes it clears the default shared preferences except the
 * lockdown flag and keys containing the profile prefix, then reloads defaults from the settings
 * XML. Yes, No and cancel all finish the activity. The lockdown flag is raised before keys are
 * removed and lowered after the defaults are restored.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public class ResetActivity extends Activity 
{
	private static final String PROFILE_PREFIX = "CPX";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("Reset to Defaults");
		 builder.setMessage("Are you sure you want to reset all settings to default?  (Saved themes will not be affected.)");
		 builder.setCancelable(true);
		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 doReset();
				 dialog.cancel();
				 finish();
			 }
		 });
		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
				 dialog.cancel();
				 finish();
			 }
		 });
		 
		 // With setCancelable true, a back press also cancels the dialog, and this closes the
		 // activity.
		 builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				 finish();
			}});
		 AlertDialog alert = builder.create();
			
		 alert.show();
	}
        
    private void doReset()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor e = prefs.edit();
    	e.putBoolean("lockdown", true);
    	e.commit();

    	// Saved themes (keys containing the profile prefix) are kept.
    	Map<String, ?> prefMap = prefs.getAll();
    	// Removals are queued in the editor and take effect only at the commit after the loop.
    	Set<String> keySet = prefMap.keySet();
    	for (String key : keySet) {
    		// The profile prefix matches anywhere in the key, not only at its start; lockdown is
    		// skipped so its true value stays in place.
    		if(!key.equals("lockdown") && key.indexOf(PROFILE_PREFIX)==-1) {
    			Log.e("TAG", "removing: " + key);
    			e.remove(key);
    		}
		}
    	e.commit();

    	// Writes the settings XML defaults for keys not currently set, which includes each key
    	// just removed.
    	PreferenceManager.setDefaultValues(this, R.xml.settings, true);

    	e.putBoolean("lockdown", false);
    	e.commit();
    	
        setResult(Activity.RESULT_OK);
        // Closes any activity this one started with this request code.
        finishActivity(SettingsActivity.INTENT_RESET_DEFAULTS_ID_START);
    }
}
