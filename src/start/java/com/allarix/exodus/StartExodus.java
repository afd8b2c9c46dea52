/*
 * Starts Exodus in its host, Robolectric, and prints what it shows: the wallpaper service's engine
 * gets a 1080x1920 surface, its GL thread draws frames through the EGL stand-in while the clock
 * runs for two seconds, and then the settings screen opens. Run it with
 *   mvn -q test -Dtest=StartExodus -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.allarix.exodus;

import android.graphics.PixelFormat;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.SurfaceHolder;

import java.time.Duration;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartExodus {

	@Test
	public void start() throws Exception {
		ExodusService service = Robolectric.setupService(ExodusService.class);
		GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
		Scene scene = ((ExodusRenderer) engine.mGLThread.mRenderer).scene;
		EGLContext.Plain10 egl = (EGLContext.Plain10) EGLContext.getEGL();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 120; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			Thread.sleep(16);
		}
		System.out.println("Wallpaper: " + egl.swaps.get() + " frames drawn on a " + scene.mWidth + "x" + scene.mHeight
				+ " surface, " + scene.numShapes + " rollers in the scene, direction " + scene.mParams.direction
				+ ", fade type " + scene.mParams.fadeType);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceScreen screen = settings.get().getPreferenceScreen();
		System.out.println("Settings screen, " + screen.getPreferenceCount() + " entries:");
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			Object value = screen.getSharedPreferences().getAll().get(p.getKey());
			System.out.println("  " + p.getTitle() + (value != null ? " = " + value : "")
					+ (p.getSummary() != null ? "  (" + p.getSummary() + ")" : ""));
		}
		settings.pause().stop().destroy();
	}
}
