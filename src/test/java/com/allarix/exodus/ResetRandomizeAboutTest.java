/*
 * Tests ResetActivity, RandomizeActivity and AboutActivity with the preference and dialog helpers
 * of SettingsActivityTest. The field c holds the one open activity: open destroys the previous one
 * before building the next, and tearDown clears the Pro flag and destroys the last, so each test
 * must open at least one.
 */
package com.allarix.exodus;

import static com.allarix.exodus.SettingsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResetRandomizeAboutTest {
	ActivityController<? extends Activity> c;

	<T extends Activity> T open(Class<T> type) {
		if (c != null) c.pause().stop().destroy();
		c = Robolectric.buildActivity(type).setup();
		return type.cast(c.get());
	}

	@After
	public void tearDown() {
		setPro(false);
		c.pause().stop().destroy();
	}

	@Test
	public void resetYesRestoresDefaultsAndKeepsThemesNoChangesNothing() {
		prefs().edit().putInt("SHARED_PREFS_NUM_SHAPES", 5).putString("SHARED_PREFS_COLOR_2", "#123456")
				.putBoolean("SHARED_PREFS_USE_TOUCH", false).putString("CPX_mine", "x").putString("other", "y").commit();
		Map<String, ?> before = new HashMap<>(prefs().getAll());
		Activity a = open(ResetActivity.class);
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		// Pressing No finishes and leaves every preference as it was.
		assertEquals(before, prefs().getAll());

		a = open(ResetActivity.class);
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertDefaults();
		// Keys starting with CPX_ survive a reset, other unknown keys are removed, and lockdown is
		// written as false.
		assertEquals("x", prefs().getString("CPX_mine", null));
		assertFalse(prefs().contains("other"));
		assertFalse(prefs().getBoolean("lockdown", true));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	/**
	 * Clicks Randomize the given number of times and collects every value each key takes; lockdown
	 * must stay false throughout and is removed from the result.
	 */
	Map<String, Set<Object>> randomize(int times) {
		Map<String, Set<Object>> seen = new HashMap<>();
		for (int i = 0; i < times; i++) {
			c.get().findViewById(R.id.randomize_button).performClick();
			for (Map.Entry<String, ?> e : prefs().getAll().entrySet())
				seen.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(e.getValue());
		}
		assertEquals(Collections.singleton(false), seen.remove("lockdown"));
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
		return seen;
	}

	@Test
	public void randomizeWritesValuesInRangeForTheCheckedSettingsOnly() {
		// Out of range on purpose, so any rewrite of this setting once it is unticked would show.
		prefs().edit().putInt("SHARED_PREFS_NUM_SHAPES", 5000).commit();
		ListView list = open(RandomizeActivity.class).getListView();
		List<ExodusApp.LGPref> shown = new ArrayList<>();
		// The list holds the randomizable non-Pro settings in enum order, each ticked at first.
		for (ExodusApp.LGPref p : ExodusApp.LGPref.values()) if (p.randomizable && !p.pro) shown.add(p);
		assertEquals(shown.size(), list.getCount());
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(shown.get(i).name, list.getItemAtPosition(i).toString());
			assertTrue(list.isItemChecked(i));
		}
		// Unticks the first entry, the shape count, which must then keep 5000.
		list.performItemClick(null, 0, 0);
		Map<String, Set<Object>> seen = randomize(100);
		assertEquals(Collections.singleton(5000), seen.remove("SHARED_PREFS_NUM_SHAPES"));
		shown.remove(0);
		assertEquals(shown.size(), seen.size());
		for (ExodusApp.LGPref p : shown) {
			Set<Object> v = seen.get(p.name());
			for (Object o : v) {
				if (p.type == 2) assertTrue(p + " " + o, ((String) o).matches("#[0-9a-f]{6}"));
				// Types 0 and 1 hold an integer, the second as a string; type 2 is a colour
				// checked above, and types 2 and 3 use min, so only their form is tested.
				int n = p.type == 0 ? (Integer) o : p.type == 1 ? Integer.parseInt((String) o) : p.min;
				assertTrue(p + " " + n, n >= p.min && n <= p.max);
			}
			// small ranges are covered end to end
			if (p.type == 1 || p.type == 3) assertEquals(p.name(), p.type == 3 ? 2 : p.max - p.min + 1, v.size());
		}
		// the ticks are kept for the next visit
		list = open(RandomizeActivity.class).getListView();
		assertFalse(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));

		c.pause().stop().destroy();
		c = null;
		// Clears the stored ticks so the Pro list starts from its defaults.
		RuntimeEnvironment.getApplication().getSharedPreferences("RandomizeActivity", 0).edit().clear().commit();
		setPro(true);
		list = open(RandomizeActivity.class).getListView();
		int extras = 0;
		for (int i = 0; i < list.getCount(); i++) {
			String name = list.getItemAtPosition(i).toString();
			boolean extra = name.matches("Color [234]");
			// With Pro on, only Color 2, 3 and 4 start unticked; the loop ticks them.
			assertEquals(name, !extra, list.isItemChecked(i));
			if (extra) list.performItemClick(null, i, extras++);
		}
		assertEquals(3, extras);
		assertEquals(ExodusApp.LGPref.values().length, list.getCount());
		seen = randomize(30);
		for (int k = 2; k <= 4; k++) {
			Set<Character> starts = new HashSet<>();
			for (Object o : seen.get("SHARED_PREFS_COLOR_" + k)) {
				assertTrue(o.toString(), o.toString().matches("-?#[0-9a-f]{6}"));
				starts.add(o.toString().charAt(0));
			}
			// Over 30 clicks each of these colours appears both with and without a leading dash.
			assertEquals(2, starts.size());
		}
	}

	@Test
	public void aboutShowsItsMessageAndBackFinishes() {
		// Closes the dialog once by its OK button and once by back; both finish the activity.
		for (boolean backKey : new boolean[] { false, true }) {
			Activity a = open(AboutActivity.class);
			AlertDialog d = latest();
			assertEquals("About Exodus", title(d));
			String msg = ((TextView) d.findViewById(R.id.about_message)).getText().toString();
			assertTrue(msg, msg.startsWith("Thanks for using Exodus!"));
			assertFalse(a.isFinishing());
			if (backKey) d.onBackPressed();
			else press(d, AlertDialog.BUTTON_POSITIVE);
			idle();
			assertTrue(a.isFinishing());
		}
	}
}
