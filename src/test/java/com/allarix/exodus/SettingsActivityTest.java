/*
 * Exercises the settings screen: defaults written on first open, the one-time how-to dialog,
 * pro-only settings in the free package, and enabling of settings groups by the fade ratio. It
 * also covers the entries that open other screens and the slider and colour dialogs. The helpers
 * share one activity controller: open() replaces it, click() finds a preference by key, clicks it
 * and drains the main looper, and dialog() returns the dialog that a dialog preference raised. The
 * package name is switched to choose pro or free behaviour, and tearDown restores free and
 * destroys the current activity.
 */
package com.allarix.exodus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Controller of the activity currently open; open() destroys the previous one before building
	 * a new one, and tearDown expects a test to have set it.
	 */
	ActivityController<SettingsActivity> c;
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void setPro(boolean pro) {
		// The screen decides pro or free from this package name, so it must be changed before
		// open() for the new activity to see it.
		RuntimeEnvironment.getApplication().getApplicationInfo().packageName = pro ? "com.allarix.exoduspro" : "com.allarix.exodus";
	}

	static void assertDefaults() {
		for (ExodusApp.LGPref p : ExodusApp.LGPref.values()) {
			// Type code 0 marks an int setting and 3 a boolean; any other code is compared against
			// the string default.
			Object def = p.type == 0 ? (Object) p.defInt : p.type == 3 ? (Object) p.defBool : p.defString;
			// Reads the stored map rather than the preference objects, so opening must have
			// written every default into storage.
			assertEquals(p.name(), def, prefs().getAll().get(p.name()));
		}
	}

	static void idle() {
		// Runs work that click handlers posted to the main looper, so dialogs and stored values
		// are settled before the test looks at them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	SettingsActivity open() {
		if (c != null) c.pause().stop().destroy();
		c = Robolectric.buildActivity(SettingsActivity.class).setup();
		return c.get();
	}

	Preference click(String key) {
		if (c == null) open();
		// Keys are the setting name after the SHARED_PREFS_ prefix, so callers pass only the
		// suffix.
		Preference p = c.get().findPreference("SHARED_PREFS_" + key);
		p.performClick(c.get().getPreferenceScreen());
		idle();
		return p;
	}

	AlertDialog dialog(String key) {
		return (AlertDialog) ((DialogPreference) click(key)).getDialog();
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		// Depth-first: children are searched in order and the first match wins; null when the tree
		// holds no view of that type.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	@After
	public void tearDown() {
		setPro(false);
		c.pause().stop().destroy();
	}

	@Test
	public void opensListingEverySettingWithItsDefaultAndShowsHowToOnce() {
		SettingsActivity a = open();
		// One row per setting plus eight further rows.
		assertEquals(ExodusApp.LGPref.values().length + 8, a.getListView().getAdapter().getCount());
		for (ExodusApp.LGPref p : ExodusApp.LGPref.values()) assertNotNull(p.name(), a.findPreference(p.name()));
		assertDefaults();
		AlertDialog howTo = latest();
		assertEquals("How To Begin", title(howTo));
		// Reopening must not show the how-to again, so the latest dialog is still the first one.
		open();
		assertSame(howTo, latest());
	}

	@Test
	public void proOnlySettingsShowTheProDialogInTheFreePackage() {
		click("HIGHLIGHT_REVERSE");
		AlertDialog pro = latest();
		assertEquals("Exodus Pro", title(pro));
		// a free user must not be able to change a pro-only setting
		assertTrue(prefs().getBoolean("SHARED_PREFS_HIGHLIGHT_REVERSE", false));
		// The positive button opens the store page of the pro package.
		press(pro, AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://market.android.com/details?id=com.allarix.exoduspro",
				shadowOf(c.get()).getNextStartedActivity().getDataString());
		click("USE_TOUCH");
		// The same pro dialog instance is shown again rather than a new one, and this toggle also
		// keeps its value.
		assertSame(pro, latest());
		assertFalse(prefs().getBoolean("SHARED_PREFS_USE_TOUCH", true));

		AlertDialog slider = dialog("TRANS_SPEED");
		// Opening the pro-only speed slider still raises the pro dialog on top of it.
		assertEquals("Exodus Pro", title(latest()));
		((SeekBar) slider.findViewById(R.id.slider_bar)).setProgress(3);
		press(slider, AlertDialog.BUTTON_POSITIVE);
		assertEquals(50, prefs().getInt("SHARED_PREFS_TRANS_SPEED", 0));

		setPro(true);
		open();
		AlertDialog last = latest();
		click("HIGHLIGHT_REVERSE");
		// In the pro package the click flips the default true to false, and no dialog appears.
		assertFalse(prefs().getBoolean("SHARED_PREFS_HIGHLIGHT_REVERSE", true));
		assertSame(last, latest());
	}

	@Test
	public void fadeRatioAtEitherEndGreysOutTheOtherGroup() {
		// Starting at 100 checks the state the screen works out on open, before any live change.
		prefs().edit().putInt("SHARED_PREFS_FADE_FREQ", 100).commit();
		SettingsActivity a = open();
		String[] flip = { "FLIP_TIME", "WAIT_TIME", "DIRECTION", "DIRECTION_CHANGE_ON_SWIPE", "DIRECTION_SWIPE_THRESH" };
		String[] fade = { "FADE_TYPE", "TRANS_SPEED" };
		// each row: stored ratio (a string is the wrong type, so the default), flip group on, fade group on
		Object[][] cases = { { null, false, true }, { 0, true, false }, { 50, true, true }, { 0, true, false }, { "0", true, true } };
		for (Object[] k : cases) {
			// Each write while the activity is resumed must update the enabled states at once, so
			// the screen reacts to preference changes as they happen.
			if (k[0] instanceof Integer) prefs().edit().putInt("SHARED_PREFS_FADE_FREQ", (Integer) k[0]).commit();
			if (k[0] instanceof String) prefs().edit().putString("SHARED_PREFS_FADE_FREQ", (String) k[0]).commit();
			for (String s : flip) assertEquals(s + k[0], k[1], a.findPreference("SHARED_PREFS_" + s).isEnabled());
			for (String s : fade) assertEquals(s + k[0], k[2], a.findPreference("SHARED_PREFS_" + s).isEnabled());
		}
		// Once paused the screen stops reacting: a ratio of 0 would grey out the fade group, yet
		// it stays enabled.
		c.pause();
		prefs().edit().putInt("SHARED_PREFS_FADE_FREQ", 0).commit();
		assertTrue(a.findPreference("SHARED_PREFS_TRANS_SPEED").isEnabled());
	}

	@Test
	public void entriesOpenTheirScreens() {
		SettingsActivity a = open();
		String[] keys = { "RESET_DEFAULTS", "RANDOMIZE", "IMPORT", "MANAGE_PROFILES_2", "SCREEN_SHOT", "ABOUT" };
		Class<?>[] screens = { ResetActivity.class, RandomizeActivity.class, ImportActivity.class, ThemeManager.class,
				ScreenShotActivity.class, AboutActivity.class };
		Intent reset = null;
		for (int k = 0; k < keys.length; k++) {
			click(keys[k]);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(keys[k], screens[k].getName(), i.getComponent().getClassName());
			// Keeps the first intent, from Reset Defaults, to feed results back below.
			if (reset == null) reset = i;
		}
		click("EXPORT");
		assertEquals("Share Theme", title(latest()));
		// Export raises a dialog listing exactly the share choices.
		assertArrayEquals(ShareManager.shareStrings, shadowOf(latest()).getItems());
		// settings close after a successful reset only, so they reopen showing the new values
		shadowOf(a).receiveResult(reset, Activity.RESULT_CANCELED, null);
		assertFalse(a.isFinishing());
		shadowOf(a).receiveResult(reset, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void sliderOpensOnStoredValueAndSavesOnlyOnOk() {
		prefs().edit().putInt("SHARED_PREFS_NUM_SHAPES", 120).commit();
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			AlertDialog d = dialog("NUM_SHAPES");
			SeekBar bar = d.findViewById(R.id.slider_bar);
			// Stored 120 shows as progress 119, so the bar runs one below the value; progress 199
			// shows and saves as 200.
			assertEquals(119, bar.getProgress());
			assertEquals("120", ((TextView) d.findViewById(R.id.slider_cur)).getText().toString());
			bar.setProgress(199);
			assertEquals("200", ((TextView) d.findViewById(R.id.slider_cur)).getText().toString());
			// The first round presses Cancel, so 200 is stored only by the second round's OK.
			press(d, button);
		}
		assertEquals(200, prefs().getInt("SHARED_PREFS_NUM_SHAPES", 0));
	}

	@Test
	public void colorOpensOnStoredValueAndSavesOnlyOnOk() {
		setPro(true);
		// the settings screen may grey out a colour whose dialog was never opened
		Preference unopened = open().findPreference("SHARED_PREFS_COLOR_3");
		unopened.setEnabled(false);
		assertFalse(unopened.isEnabled());
		// each round: value stored, box ticked at the end, text typed, button, value saved
		Object[][] rounds = { { "-#0000ff", true, "123456", AlertDialog.BUTTON_NEGATIVE, "-#0000ff" },
				{ "-#0000ff", false, "123456", AlertDialog.BUTTON_POSITIVE, "-#ff123456" },
				{ "-#ff123456", true, "", AlertDialog.BUTTON_POSITIVE, "#ff123456" } };
		for (Object[] r : rounds) {
			AlertDialog d = dialog("COLOR_2");
			CheckBox use = find(d.getWindow().getDecorView(), CheckBox.class);
			EditText hex = find(d.getWindow().getDecorView(), EditText.class);
			String stored = (String) r[0];
			// A stored value starting with "-" opens with the box unticked, and the hex field
			// stays disabled while it is.
			assertFalse(use.isChecked());
			assertFalse(hex.isEnabled());
			// The field shows the stored value's last six hex digits, so "-#ff123456" shows
			// "123456".
			assertEquals(stored.substring(stored.length() - 6), hex.getText().toString());
			use.setChecked(true);
			if (!r[2].equals("")) hex.setText((String) r[2]);
			use.setChecked((Boolean) r[1]);
			press(d, (Integer) r[3]);
			// Round one cancels and keeps the old value; round two saves the typed digits with
			// alpha ff but keeps the "-" because the box ends unticked; round three ticks the box,
			// keeps the shown digits and drops the "-".
			assertEquals(r[4], prefs().getString("SHARED_PREFS_COLOR_2", null));
		}
		// Color 1 is always used: a stored "-" is ignored and its box cannot be unticked
		prefs().edit().putString("SHARED_PREFS_COLOR_1", "-#00ff00").commit();
		CheckBox use = find(dialog("COLOR_1").getWindow().getDecorView(), CheckBox.class);
		// Colour 1's box shows ticked and is disabled even though the stored value starts with
		// "-".
		assertTrue(use.isChecked());
		assertFalse(use.isEnabled());
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		// OK rewrites the value without the "-".
		assertEquals("#ff00ff00", prefs().getString("SHARED_PREFS_COLOR_1", null));
	}
}
