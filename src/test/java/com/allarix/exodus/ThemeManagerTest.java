/*
 * Tests the theme manager list: built-in themes with thumbnails, applying a tapped theme after a
 * delay, saving the current settings as a new theme, and the menus that refresh, delete and
 * restore themes. A theme-list preference file maps each theme's file name, such as
 * CPX0000000000002, to a value starting with the theme's name and "|". Each theme's settings live
 * in a preference file of that name. Helpers read thumbnails from list rows, wait for them to
 * load, collect row names, and confirm the latest dialog after checking its title.
 */
package com.allarix.exodus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// A tall screen lays out all 17 rows at once.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2200dp")
public class ThemeManagerTest {

	static Bitmap bitmap(ImageView v) {
		// Null while a row's thumbnail has not been set yet, so callers can poll.
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static Bitmap thumb(ListView list, int row) {
		return bitmap((ImageView) list.getChildAt(row).findViewById(R.id.image));
	}

	static void awaitThumbnails(ListView list) throws InterruptedException {
		// Each poll advances the main looper by 20ms and passes only when the list has rows and
		// every visible row has a bitmap.
		ExodusServiceTest.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (int i = 0; i < list.getChildCount(); i++) {
				if (thumb(list, i) == null) return false;
			}
			return list.getChildCount() > 0;
		});
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ColorProfile2) list.getAdapter().getItem(i)).name);
		return names;
	}

	static void yes(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the title first so a test never confirms the wrong dialog.
		assertEquals(title, shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsBuiltInThemesWithThumbnailsAndAppliesTheTappedOne() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences live = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A setting and a stray key that the applied theme must wipe out.
		live.edit().putInt("SHARED_PREFS_NUM_SHAPES", 7).putString("stray", "x").commit();
		ActivityController<ThemeManager> c = Robolectric.buildActivity(ThemeManager.class).setup();
		ThemeManager a = c.get();
		ListView list = a.getListView();

		assertEquals(17, list.getChildCount());
		assertEquals(Arrays.asList("Boys and Girls", "Bubbles", "Candy", "Chaos", "Cyan City", "Dark Bubbles",
				"Internal", "Inverted", "Megatron", "Partly Cloudy", "Pasture", "Purple Daze", "Rolling Pretty",
				"Sinking", "Slow Day", "Sparse", "Tumble Fade"), names(list));
		awaitThumbnails(list);
		// Thumbnails are 96 pixels tall.
		assertEquals(96, thumb(list, 16).getHeight());
		ImageView current = a.findViewById(R.id.manager_image_current);
		// The current-settings preview is rendered at exactly its view's size.
		assertEquals(current.getWidth(), bitmap(current).getWidth());
		assertEquals(current.getHeight(), bitmap(current).getHeight());

		// The theme file also holds a default value and bookkeeping, none of which may reach the live settings.
		ctx.getSharedPreferences("CPX0000000000002", Context.MODE_PRIVATE).edit()
				.putInt("SHARED_PREFS_WAIT_TIME", 70).putBoolean("lockdown", true).putString("own", "y").commit();
		// Taps Bubbles, then within 200ms Boys and Girls, whose theme file is CPX0000000000002.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// 400ms after the second tap nothing is applied yet; after 100ms more the theme has
		// replaced the live settings.
		assertEquals(7, live.getInt("SHARED_PREFS_NUM_SHAPES", 0)); // the second tap restarted the delay
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		Map<String, Object> expected = new HashMap<>();
		expected.put("SHARED_PREFS_DIRECTION", "2");
		expected.put("SHARED_PREFS_COLOR_2", "#ff4195dc");
		expected.put("SHARED_PREFS_COLOR_1", "#ffe10c8e");
		expected.put("SHARED_PREFS_SHAPE_SIZE", 27);
		expected.put("SHARED_PREFS_FADE_FREQ", 25);
		expected.put("lockdown", false);
		// Live settings hold only the theme's values: the count of 7, the stray key, the wait
		// time, "own" and lockdown's true from the theme file are all gone, and lockdown is
		// written as false.
		assertEquals(expected, live.getAll());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		c.pause().stop().destroy();
	}

	static void keep(ThemeManager a, String suggested, String name) {
		a.saveButton.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The name dialog's view is the text field, pre-filled with the suggested name.
		EditText e = (EditText) shadowOf(d).getView();
		assertEquals(suggested, e.getText().toString());
		e.setText(name);
		yes("Name this theme");
	}

	@Test
	public void keepNeedsProAndSavesTheCurrentSettingsUnderAFreeName() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences themes = ThemeManager.getThemeListPrefs(ctx);
		ActivityController<ThemeManager> c = Robolectric.buildActivity(ThemeManager.class).setup();
		c.get().saveButton.performClick();
		assertEquals("Exodus Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// 17 built-in themes plus one other entry, unchanged because the free package cannot save.
		assertEquals(18, themes.getAll().size());
		c.pause().stop().destroy();

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("SHARED_PREFS_NUM_SHAPES", 7).commit();
		ApplicationInfo info = ctx.getApplicationInfo();
		String free = info.packageName;
		// Acts as the pro package so saving is allowed; the finally block restores the free name.
		info.packageName = ExodusApp.PACKAGE_EXODUS_PRO;
		try {
			c = Robolectric.buildActivity(ThemeManager.class).setup();
			ThemeManager a = c.get();
			// The suggested number rises with every attempt, even when the name is refused.
			keep(a, "Theme #1", "");
			assertEquals("Name must not be blank.", ShadowToast.getTextOfLatestToast());
			keep(a, "Theme #2", "a|b");
			// "|" separates the name from the rest of the theme-list value, as the "Theme #4|"
			// prefix below shows.
			assertEquals("Names may not contain |.", ShadowToast.getTextOfLatestToast());
			keep(a, "Theme #3", "Candy");
			assertEquals("That name is already used.", ShadowToast.getTextOfLatestToast());
			// None of the refused names added an entry.
			assertEquals(18, themes.getAll().size());
			keep(a, "Theme #4", "Theme #4");
			assertEquals(18, a.getListView().getAdapter().getCount());
			String key = null;
			for (Map.Entry<String, ?> e : themes.getAll().entrySet()) {
				if (e.getValue().toString().startsWith("Theme #4|")) key = e.getKey();
			}
			// The new theme's own file holds the live settings at save time, here the count of 7.
			assertEquals(7, ctx.getSharedPreferences(key, Context.MODE_PRIVATE).getInt("SHARED_PREFS_NUM_SHAPES", 0));
			c.pause().stop().destroy();

			// A reopened manager numbers on from the saved themes.
			c = Robolectric.buildActivity(ThemeManager.class).setup();
			assertTrue(names(c.get().getListView()).contains("Theme #4"));
			// A new manager suggests #5, one past the saved Theme #4.
			keep(c.get(), "Theme #5", "");
			c.pause().stop().destroy();
		} finally {
			info.packageName = free;
		}
	}

	@Test
	public void menusRefreshDeleteAndRestoreThemes() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityController<ThemeManager> c = Robolectric.buildActivity(ThemeManager.class).setup();
		ThemeManager a = c.get();
		ListView list = a.getListView();
		awaitThumbnails(list);

		Bitmap old = thumb(list, 0);
		// Context item 6 redraws the thumbnail, so row 0 gets a new bitmap object.
		a.onContextItemSelected(contextItem(6, list, 0)); // Refresh thumbnail
		awaitThumbnails(list);
		assertNotSame(old, thumb(list, 0));

		a.onContextItemSelected(contextItem(3, list, 0)); // Delete theme
		yes("Delete 'Boys and Girls'");
		assertEquals(16, list.getAdapter().getCount());
		assertFalse(names(list).contains("Boys and Girls"));
		assertFalse(ThemeManager.getThemeListPrefs(ctx).contains("CPX0000000000002"));
		// Deleting removes the theme from the list file and empties its own settings file.
		assertTrue(ctx.getSharedPreferences("CPX0000000000002", Context.MODE_PRIVATE).getAll().isEmpty());

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.getItem(0));
		yes("Delete All Themes");
		assertEquals(0, list.getAdapter().getCount());
		// The list is empty, yet one non-theme entry stays in the theme-list file.
		assertEquals(1, ThemeManager.getThemeListPrefs(ctx).getAll().size());

		a.onOptionsItemSelected(menu.getItem(1));
		assertEquals(17, list.getAdapter().getCount());
		// Restore brings back all 17 built-in themes and rewrites their files, here Boys and Girls
		// with a size of 27.
		assertEquals(27, ctx.getSharedPreferences("CPX0000000000002", Context.MODE_PRIVATE).getInt("SHARED_PREFS_SHAPE_SIZE", 0));
		awaitThumbnails(list);
		c.pause().stop().destroy();
	}

	static RoboMenuItem contextItem(int id, ListView list, int position) {
		// The row position doubles as the id; the handler reads the row from this info to find the
		// theme.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
		return new RoboMenuItem(id) {
			// Overrides getMenuInfo so the handler sees this row, as a long-press on it would.
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}
