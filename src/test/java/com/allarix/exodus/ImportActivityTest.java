/*
 * Tests ImportActivity, which takes a settings link from a VIEW intent or, without one, offers the
 * clipboard text in a dialog. It shows a summary of the link in import_edit_text and on import
 * writes the link's settings over the default shared preferences. Links come from
 * ShareManager.exportThemeFromPrefs run on a separate preferences file.
 */
package com.allarix.exodus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String summary(ImportActivity a) {
		return ((TextView) a.findViewById(R.id.import_edit_text)).getText().toString();
	}

	@Test
	public void viewedLinkShowsSummaryAndImportReplacesTheLiveSettings() {
		SharedPreferences src = app.getSharedPreferences("src", 0);
		src.edit().putInt("SHARED_PREFS_NUM_SHAPES", 150).putString("SHARED_PREFS_FADE_TYPE", "3")
				.putString("SHARED_PREFS_COLOR_1", "#12ab34").putBoolean("SHARED_PREFS_INVERT_LIGHTING", true)
				.putInt("SHARED_PREFS_TRANS_SPEED", 80).commit();
		String link = ShareManager.exportThemeFromPrefs(app, src);
		SharedPreferences live = PreferenceManager.getDefaultSharedPreferences(app);
		// Live values absent from the link, to show the import replaces the settings rather than
		// merging into them.
		live.edit().putInt("SHARED_PREFS_SHAPE_SIZE", 77).putBoolean("lockdown", true).commit();

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The manifest's filter sends such a link to ImportActivity.
		assertEquals(ImportActivity.class.getName(), app.getPackageManager()
				.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		var c = Robolectric.buildActivity(ImportActivity.class, view).setup();
		ImportActivity a = c.get();
		// With a link in the intent, no clipboard dialog opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Block Count: 150\nFade Type: 3\n* Fade Speed: 80 (Pro version required)\n"
				+ "Invert Lighting: On\nColor 1: #12ab34\n\nDefault values for unspecified settings.\n"
				+ "* Some settings were ignored.", summary(a));
		assertTrue(a.importButton.isEnabled());

		a.importButton.performClick();
		Map<String, Object> expected = new HashMap<>(src.getAll());
		expected.remove("SHARED_PREFS_TRANS_SPEED");
		// The live shape size is dropped, the Pro-only fade speed is not imported, and lockdown
		// ends up false.
		expected.put("lockdown", false);
		assertEquals(expected, live.getAll());
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void malformedOrMissingLink() {
		var c = Robolectric.buildActivity(ImportActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.allarix.lgt/not-a-link"))).setup();
		// An address that is not a settings link fails and disables the import button.
		assertEquals("Failed to load settings.", summary(c.get()));
		assertFalse(c.get().importButton.isEnabled());
		c.pause().stop().destroy();

		// A link copied out of a message arrives as styled text.
		String link = ShareManager.exportThemeFromPrefs(app, app.getSharedPreferences("src", 0));
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText(new SpannableString(link));
		c = Robolectric.buildActivity(ImportActivity.class).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Styled clipboard text reaches the field as the same characters.
		assertEquals(link, c.get().mImportTf.getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog button posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// "src" holds nothing in this test, so the summary has no setting lines before the
		// defaults note.
		assertTrue(summary(c.get()).startsWith("\nDefault values"));
		assertTrue(c.get().importButton.isEnabled());
		c.pause().stop().destroy();
	}
}
