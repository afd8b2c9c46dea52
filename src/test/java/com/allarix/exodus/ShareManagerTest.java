/*
 * Checks the four share choices offered for a theme, each carrying the link built from that
 * theme's own settings file. The link is exported first from the theme's preferences. The choice
 * dialog is then shown once per choice, item i is clicked, and the started intent or the clipboard
 * is checked.
 */
package com.allarix.exodus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

	@Test
	public void eachShareChoiceCarriesTheChosenThemesLink() {
		var c = Robolectric.buildActivity(Activity.class).setup();
		Activity a = c.get();
		a.getSharedPreferences("CPXtest", 0).edit().putInt("SHARED_PREFS_NUM_SHAPES", 150).commit();
		String link = ShareManager.exportThemeFromPrefs(a, a.getSharedPreferences("CPXtest", 0));
		// The theme's link must differ from the one exported for a null profile, so a match below
		// shows the theme's own settings were used.
		assertNotEquals(ShareManager.exportThemeFromProfile(a, null), link);
		ColorProfile2 prof = new ColorProfile2("CPXtest", "Sea");

		for (int i = 0; i < 4; i++) {
			// A fresh dialog is shown each round, and the latest one is the one clicked.
			ShareManager.showShareChoices(a, prof);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent started = shadowOf(a).getNextStartedActivity();
			switch (i) {
			case 0:
				assertEquals(Intent.ACTION_CHOOSER, started.getAction());
				Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, send.getAction());
				assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
				assertEquals("Share Light Grid Theme (Sea)", send.getStringExtra(Intent.EXTRA_SUBJECT));
				break;
			case 1:
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				// The link travels as the "chl" query parameter of the viewed Uri.
				assertEquals(link, started.getData().getQueryParameter("chl"));
				break;
			case 2:
				assertEquals(ScreenShotActivity.class.getName(), started.getComponent().getClassName());
				assertEquals("CPXtest", started.getStringExtra(ShareManager.SHARE_SS_THEME_NAME));
				break;
			case 3:
				// Copying starts no activity; the link goes to the clipboard instead.
				assertNull(started);
				assertEquals(link, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
				break;
			}
		}
		c.pause().stop().destroy();
	}
}
