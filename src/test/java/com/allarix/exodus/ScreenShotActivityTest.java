/*
 * Drives the screenshot screen under Robolectric, once with the live settings and once with a
 * named theme. It checks the rendered preview, the Save and Share buttons, and the files they
 * leave in the pictures folder on external storage. Each test builds the activity, reads its
 * preview or buttons, clicks, and checks the resulting dialogs, toasts, started intents or files.
 * It then runs the activity through pause, stop and destroy.
 */
package com.allarix.exodus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {
	/**
	 * Folder both tests expect screenshots to be written into; the second test also blocks it with
	 * a plain file to force a failed write.
	 */
	private final File pics = new File(Environment.getExternalStorageDirectory(), "ExodusPics");

	@Test
	@Config(qualifiers = "w470dp-h320dp")
	public void rendersPortraitAndSavesAJpeg() throws Exception {
		var c = Robolectric.buildActivity(ScreenShotActivity.class).setup();
		ScreenShotActivity a = c.get();
		Bitmap shot = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.screenshot_preview_image)).getDrawable()).getBitmap();
		assertEquals(320, shot.getWidth());
		assertEquals(470, shot.getHeight());
		assertTrue(a.shareButton.isEnabled());

		a.saveButton.performClick();
		assertEquals("Screenshot Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Exactly one file must exist after a single save, so this test relies on the folder
		// starting empty.
		File[] files = pics.listFiles();
		assertEquals(1, files.length);
		try (FileInputStream in = new FileInputStream(files[0])) {
			// A JPEG file begins with these three bytes; ISO-8859-1 maps each byte to one char, so
			// the comparison is byte for byte.
			assertEquals("\u00ff\u00d8\u00ff", new String(in.readNBytes(3), "ISO-8859-1"));
		}
		c.pause().stop().destroy();
	}

	@Test
	public void sharesTheNamedThemesPicture() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registers the theme file name "CPXtest" under the display name "Sea" in the theme list;
		// the share subject below shows that name in parentheses.
		ThemeManager.getThemeListPrefs(app).edit().putString("CPXtest", "Sea").commit();
		// The live settings could not be rendered, so Share is enabled only if the theme's are used.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SHARED_PREFS_FADE_TYPE", "x").commit();
		var c = Robolectric.buildActivity(ScreenShotActivity.class,
				new Intent(app, ScreenShotActivity.class).putExtra(ShareManager.SHARE_SS_THEME_NAME, "CPXtest")).setup();
		ScreenShotActivity a = c.get();
		assertTrue(a.shareButton.isEnabled());

		// a plain file where the folder goes makes the write fail: the user is told and may try again
		assertTrue(pics.createNewFile());
		a.shareButton.performClick();
		// A failed write starts nothing, neither a chooser nor any other activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Failed to share screenshot", ShadowToast.getTextOfLatestToast());
		assertTrue(a.saveButton.isEnabled() && a.shareButton.isEnabled());
		assertTrue(pics.delete());

		a.shareButton.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals("Share Light Grid Theme (Sea)", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The stream Uri's path is the written file's path, so the shot must exist directly inside
		// the pictures folder.
		File f = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(f.exists());
		assertEquals(pics, f.getParentFile());
		c.pause().stop().destroy();
	}
}
