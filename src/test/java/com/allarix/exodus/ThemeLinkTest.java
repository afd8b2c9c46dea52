/*
 * Round-trips theme settings through an exported link and parses them back with LGImportData. It
 * checks which settings survive a pro or a free import, and how out-of-range values, a malformed
 * link and an oversized version code are refused. settings() flattens an import's parsed list into
 * the same name-to-value map that SharedPreferences.getAll returns, so the two compare directly.
 */
package com.allarix.exodus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeLinkTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Map<String, Object> settings(LGImportData d) {
		Map<String, Object> m = new HashMap<>();
		for (LGPrefObj p : d.prefList) {
			int t = p.source.type;
			// Same type codes as the setting definitions: 0 int, 3 boolean, any other code string.
			m.put(p.source.name(), t == 0 ? (Object) p.valInt : t == 3 ? (Object) p.valBool : p.valString);
		}
		return m;
	}

	@Test
	public void everyTypeRoundTripsAndProSettingsNeedPro() {
		SharedPreferences prefs = app.getSharedPreferences("t", 0);
		// Covers int, string and boolean settings, so each value type is encoded and decoded once.
		prefs.edit().putInt("SHARED_PREFS_NUM_SHAPES", 200).putInt("SHARED_PREFS_SHAPE_SIZE", 1)
				.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 0).putString("SHARED_PREFS_FADE_TYPE", "0")
				.putString("SHARED_PREFS_DIRECTION", "4").putString("SHARED_PREFS_COLOR_BACK", "#0a0b0c")
				.putString("SHARED_PREFS_COLOR_2", "#fe8001").putBoolean("SHARED_PREFS_INVERT_LIGHTING", true)
				.putBoolean("SHARED_PREFS_USE_TOUCH", false).commit();
		String link = ShareManager.exportThemeFromPrefs(app, prefs);

		LGImportData pro = new LGImportData(link, true, false, 16);
		assertTrue(pro.success);
		// With the pro flag set, every exported setting comes back with the same value.
		assertEquals(prefs.getAll(), settings(pro));

		LGImportData free = new LGImportData(link, false, false, 16);
		Map<String, Object> expected = new HashMap<>(prefs.getAll());
		// Without pro the two pro-only settings are left out of the result but still listed in the
		// text shown to the user.
		expected.remove("SHARED_PREFS_SHAPE_SIZE_RAND");
		expected.remove("SHARED_PREFS_COLOR_2");
		assertEquals(expected, settings(free));
		assertTrue(free.displayString.contains("* Size Randomness: 0 (Pro version required)\n"));
		assertTrue(free.displayString.contains("* Color 2: #fe8001 (Pro version required)\n"));
	}

	@Test
	public void badValuesAndLinksAreRefused() {
		SharedPreferences prefs = app.getSharedPreferences("t", 0);
		prefs.edit().putInt("SHARED_PREFS_NUM_SHAPES", 250).putInt("SHARED_PREFS_SHAPE_SIZE", 0)
				.putString("SHARED_PREFS_DIRECTION", "7").commit();
		LGImportData d = new LGImportData(ShareManager.exportThemeFromPrefs(app, prefs), false, false, 16);
		assertTrue(d.success);
		// Every value is out of range, so the import succeeds yet keeps no settings and lists each
		// rejected one.
		assertTrue(d.prefList.isEmpty());
		assertEquals("* Block Count: 250 (out of range)\n* Block Size: 0 (out of range)\n"
				+ "* Initial Direction: 7 (out of range)\n\nDefault values for unspecified settings.\n"
				+ "* Some settings were ignored.", d.displayString);

		byte[] bytes = { 16, (byte) ExodusApp.LGPref.values().length, 1, -1 };
		// These bytes, written in base 32 after the export prefix, form a link the parser rejects
		// with the pref-number overflow message.
		d = new LGImportData(ShareManager.exportPrefix + new BigInteger(bytes).toString(32), false, false, 16);
		assertFalse(d.success);
		assertEquals("Failed to load settings (pref# overflow).", d.displayString);

		// The version code travels in one byte.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 256;
		// 256 is one more than the largest unsigned byte value, so export returns an error string
		// instead of a link.
		assertEquals("Invalid version code!", ShareManager.exportThemeFromPrefs(app, prefs));
	}
}
