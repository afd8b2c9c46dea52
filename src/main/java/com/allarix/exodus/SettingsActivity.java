/*
 * Shows the app's settings screen from R.xml.settings and turns several entries into launchers for
 * reset, import, randomize, the theme manager, screenshot, about and share actions. In the free
 * build, a fixed list of entries is made non-persistent and opens the pro dialog instead. The
 * fade-frequency setting decides which flip and fade entries stay enabled. refreshDisabledPrefs
 * runs at the end of onCreate, on each onResume, and from the change listener, which is registered
 * only between onResume and onPause. When the reset or theme-manager child returns RESULT_OK, this
 * screen closes.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final int ID_SCREEN_CROP_IMAGE = 9;
	public static final int ID_SCREEN_TILE_IMAGE = 8;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each value
	 * is distinct so results can be told apart.
	 */
	public static final int INTENT_PROFILE_MANAGER_ID_START = 1;
	public static final int INTENT_RESET_DEFAULTS_ID_START = 2;
	public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;
	public static final int INTENT_BUY_HOLIDAY_ID_START = 4;
	public static final int INTENT_BUY_ID_START = 5;
	public static final int INTENT_IMPORT_ID_START = 6;
	public static final int INTENT_EXPORT_ID_START = 7;
	public static final int INTENT_RANDOMIZE_ID_START = 10;

	/**
	 * Name of a private preferences file kept apart from the default preferences that hold the
	 * settings; it stores only the one-time how-to flag.
	 */
	private final String PREFS_NAME = "SettingsActivity";
	private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED";

	SharedPreferences mPrefs = null;

	/**
	 * Kept so refreshDisabledPrefs can toggle these entries without looking them up again; each is
	 * null if the inflated screen lacks its key.
	 */
	Preference mPrefFlipSpeed;
	Preference mPrefWaitTime;
	Preference mPrefFadeType;
	Preference mPrefFadeSpeed;
	Preference mPrefDirection;
	Preference mPrefChangeDirOnSwipe;
	Preference mPrefSwipeSensitivity;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Preference pref = null;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The "ignore" key is true in the default preferences only while the XML is inflated,
		// which may itself persist default values; commit() writes each change synchronously, so
		// the true and false writes land on either side of the inflation.
		Editor medit = mPrefs.edit();
		medit.putBoolean("ignore", true);
		medit.commit();

		addPreferencesFromResource(R.xml.settings);
	
		medit.putBoolean("ignore", false);
		medit.commit();

		final Intent resetDefaultsIntent = new Intent(this, ResetActivity.class);
		
		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_RESET_DEFAULTS");
		if (pref != null) {
			// Returning false leaves the click unconsumed, so the preference's normal click
			// handling still runs after the child activity starts; the same holds for every
			// listener below.
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startActivityForResult(resetDefaultsIntent, INTENT_RESET_DEFAULTS_ID_START);
					return false;
				}
			});
		}

		final Intent importIntent = new Intent(this, ImportActivity.class);

		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_IMPORT");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startActivityForResult(importIntent, INTENT_IMPORT_ID_START);
					return false;
				}
			});
		}
		
		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_RANDOMIZE");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startActivityForResult(new Intent(SettingsActivity.this, RandomizeActivity.class), INTENT_RANDOMIZE_ID_START);
					return false;
				}
			});
		}
		
		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_EXPORT");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// A null profile makes ShareManager export the default preferences, that is,
					// the settings edited on this screen.
					ShareManager.showShareChoices(preference.getContext(), null);
					return false;
				}
			});
		}

		final Intent profile2Intent = new Intent(this, ThemeManager.class);

		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_MANAGE_PROFILES_2");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startActivityForResult(profile2Intent, INTENT_PROFILE_MANAGER_2_ID_START);
					return false;
				}
			});
		}

		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_SCREEN_SHOT");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(SettingsActivity.this, ScreenShotActivity.class));
					return false;
				}
			});
		}

		pref = getPreferenceScreen().findPreference(
				"SHARED_PREFS_ABOUT");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
					return false;
				}
			});
		}
		
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The flag is committed before the dialog is shown, so the how-to appears at most once
		// even if the dialog is never answered.
		if(!sp.getBoolean(PREFS_HOWTO_DISMISSED, false)) {
			sp.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("How To Begin");
			builder.setMessage("First thing you'll want to do is check out the \"Theme Manager\" for some samples of what you can do with Exodus!");
			builder.setCancelable(true);
			
			builder.setPositiveButton("OK",
                               new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			
			AlertDialog alert = builder.create();

			alert.show();
		}

		mPrefFlipSpeed = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_FLIP_TIME.name());
		mPrefWaitTime  = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_WAIT_TIME.name());
		mPrefFadeType  = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_FADE_TYPE.name());
		mPrefFadeSpeed = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_TRANS_SPEED.name());

		mPrefDirection              = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_DIRECTION.name());
		mPrefChangeDirOnSwipe       = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_DIRECTION_CHANGE_ON_SWIPE.name());
		mPrefSwipeSensitivity       = getPreferenceScreen().findPreference(ExodusApp.LGPref.SHARED_PREFS_DIRECTION_SWIPE_THRESH.name());		
		
		// show the pro dialog when clicking pro-only prefs:
		if (!ExodusApp.isPro(this)) {
			// Keys in this list that the screen does not contain are skipped by the null check
			// below.
			String[] buyPrefs = {
					"SHARED_PREFS_BUY", 
					"SHARED_PREFS_SHAPE_SIZE_RAND",
					"SHARED_PREFS_TRANS_SPEED",
					"SHARED_PREFS_DIRECTION_CHANGE_ON_SWIPE",
					"SHARED_PREFS_DIRECTION_SWIPE_THRESH",
					"SHARED_PREFS_DIRECTION_RANDOM_LONG",
					"SHARED_PREFS_TILT_SWIPE_VERTICAL",
					"SHARED_PREFS_INITIAL_TILT_VERTICAL",
					"SHARED_PREFS_TILT_SWIPE_HORIZONTAL",
					"SHARED_PREFS_INITIAL_TILT_HORIZONTAL",
					"SHARED_PREFS_COLOR_2",
					"SHARED_PREFS_COLOR_3",
					"SHARED_PREFS_COLOR_4",
					"SHARED_PREFS_COLOR_HIGHLIGHT",
					"SHARED_PREFS_HIGHLIGHT_REVERSE",
					};
			for (String s : buyPrefs) {
				pref = getPreferenceScreen().findPreference(s);
				if (pref != null) {
					// The click still runs the preference's own action first, so keep it from saving.
					pref.setPersistent(false);
					pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							showPro(SettingsActivity.this);
							return false;
						}
					});
				}
			}
		}

		// A null key makes every dependent entry take its state from the stored fade frequency,
		// now that the fields above are filled.
		refreshDisabledPrefs(null);
	}

	/**
	 * A null key always refreshes; otherwise only a change of the fade-frequency key does any
	 * work. Frequency 0 disables the fade type and speed entries, 100 disables flip speed, wait
	 * time, direction and both swipe entries, and any other value, e.g. 50, enables all seven.
	 */
	private void refreshDisabledPrefs(String key) {
		if (key == null || key.equals(ExodusApp.LGPref.SHARED_PREFS_FADE_FREQ.name())) {
			int freq = getInt(mPrefs, ExodusApp.LGPref.SHARED_PREFS_FADE_FREQ);
			final boolean bOnlyFlips  = (freq == 0);
			final boolean bOnlyFades = (freq == 100);
			
			// Only mPrefWaitTime is checked, so the other six entries must exist whenever it does,
			// because setPrefEnabled dereferences its argument.
			if (mPrefWaitTime != null)
			{
				setPrefEnabled(mPrefFlipSpeed, !bOnlyFades);
				setPrefEnabled(mPrefWaitTime, !bOnlyFades);
				setPrefEnabled(mPrefDirection, !bOnlyFades);
				setPrefEnabled(mPrefChangeDirOnSwipe, !bOnlyFades);
				setPrefEnabled(mPrefSwipeSensitivity, !bOnlyFades);
				setPrefEnabled(mPrefFadeType, !bOnlyFlips);
				setPrefEnabled(mPrefFadeSpeed, !bOnlyFlips);
			}
		}
	}
	
	/**
	 * Clearing selectable as well keeps a disabled entry from reacting to taps.
	 */
	private void setPrefEnabled(Preference pref, boolean enabled) {
		pref.setEnabled(enabled);
		pref.setSelectable(enabled);
	}

	/**
	 * Returns the enum's default when the key is absent or when getInt throws, for example because
	 * the stored value is a String.
	 */
	private int getInt(SharedPreferences prefs, ExodusApp.LGPref pref) {
		int val = pref.defInt;
		try {
			val = prefs.getInt(pref.name(), pref.defInt);
		} catch (Exception e) {
			// fall back to the default value
		}
		return val;
	}

	/**
	 * Reset and theme-manager results close settings only with RESULT_OK. For the export request
	 * code, any result closes it. Other codes, such as import or randomize, are ignored here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_RESET_DEFAULTS_ID_START && resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == INTENT_PROFILE_MANAGER_2_ID_START && resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == INTENT_EXPORT_ID_START) {
			finish();
		}
	}

	/**
	 * Fires only while registered, between onResume and onPause.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		refreshDisabledPrefs(key);
	}
	
	/**
	 * The listener is registered only while the activity is in the foreground and removed in
	 * onPause, so changes made by child activities are picked up by the refresh in onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		refreshDisabledPrefs(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	// shared method for showing pro message:
	public static void showPro(final Activity context)
	{
		// Static so any activity can show the same dialog; it is cancelable and has a single
		// button that opens the store listing with ACTION_VIEW.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Exodus Pro");

		builder.setMessage("Exodus Pro enables many more configuration settings and allows you to save your custom themes.");

		builder.setCancelable(true);

		builder.setPositiveButton("View in Market",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String proUri = "https://market.android.com/details?id=com.allarix.exoduspro";
						Uri puri = Uri.parse(proUri);
						Intent viewIntent = new Intent(Intent.ACTION_VIEW,
								puri);

						context.startActivity(viewIntent);
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

}
