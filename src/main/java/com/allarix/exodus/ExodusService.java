/*
 * Runs a live wallpaper whose engines draw with OpenGL through an ExodusRenderer. Each engine
 * builds its own renderer in its constructor, before any surface exists. It then picks an EGL
 * config with a fixed sample count of 1, starts continuous rendering and turns on touch delivery.
 * Touch and home-screen offset changes go straight to the renderer, which is released when the
 * engine is destroyed.
 */
package com.allarix.exodus;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;

public class ExodusService extends GLWallpaperService {
	private static final String TAG = "ExodusService";

	private ExodusRenderer lgr=null;
	private int engineCount = 0;


	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Called once per wallpaper instance, so each engine owns a separate renderer and its own
		// GL state.
		return new LightGridEngine();
	}

	class LightGridEngine extends GLEngine implements FrameDrawer {
		private ExodusRenderer renderer = null;
		private MultisampleConfigChooser mConfigChooser;

		LightGridEngine() {
			super();

			// handle prefs, other initialization
			renderer = new ExodusRenderer(ExodusService.this,this,true);
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ExodusService.this);

			int sampling = 1;
			
			Log.i(TAG, "sampling: " + sampling);
			
			
			mConfigChooser = new MultisampleConfigChooser(sampling);
			setEGLConfigChooser(mConfigChooser);
			setRenderer(renderer);
			// continuous rendering
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);

		}

		/**
		 * Reads an integer preference and falls back to the enum's default when the key is absent
		 * or the read throws, for example when a value of another type is stored under that name.
		 */
		private int getInt(SharedPreferences prefs,ExodusApp.LGPref pref) {
			int out = pref.defInt;

			try {
				out = prefs.getInt(pref.name(),pref.defInt);
			} catch(Exception e) {
				// safety net
				out = pref.defInt;
			}

			return out;
		}


		// quick wraps to the actual renderer
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// The renderer sees each touch before the base engine handles it.
			renderer.onTouchEvent(event);
		    super.onTouchEvent(event);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			if (renderer != null) {
				renderer.release();
			}

			// Dropping the reference after release keeps this engine from holding the freed
			// renderer.
			renderer = null;
		}

		@Override
		public void onOffsetsChanged(float xo, float yo, float xs, float ys, int xp, int yp) {
		    renderer.onOffsetsChanged(xo, yo, xs, ys, xp, yp);
		}


		// FrameDrawer interface
		@Override
		public void drawFrame() {
		}

	}

}
