/*
 * Tests Scene through ExodusRenderer with no GL context: load runs the surface callbacks with null
 * arguments on a 480x800 size, and each onDrawFrame steps the scene by however far the shadowed
 * clock was advanced. The rollers come from the private field cubes by reflection, and run replays
 * frames, checking how rollers move and counting what they start. Settings are written to the
 * default preferences, which the renderer follows as soon as each edit commits.
 */
package com.allarix.exodus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@SuppressWarnings("unchecked")
	static List<Roller> rollers(Scene scene) throws Exception {
		Field f = Scene.class.getDeclaredField("cubes");
		f.setAccessible(true);
		// The live list, so later additions and removals show in it.
		return (List<Roller>) f.get(scene);
	}

	static ExodusRenderer load() {
		ExodusRenderer renderer = new ExodusRenderer(RuntimeEnvironment.getApplication(), null, true);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		return renderer;
	}

	/**
	 * Draws frames 100 ms apart, checks moves, starts (if dir, fade given) and that rollers stay on
	 * the plane; counts {flips done, fade-ins, fade-outs, flips started}.
	 */
	static int[] run(ExodusRenderer renderer, int frames, Scene.Dir dir, Scene.Fade fade) throws Exception {
		List<Roller> list = rollers(renderer.scene);
		int[] seen = new int[4];
		for (int f = 0; f < frames; f++) {
			Map<Roller, float[]> before = new HashMap<>();
			for (Roller r : list)
				before.put(r, new float[] { r.x, r.y, r.state });
			// The scene reads time from the shadowed clock, so each frame sees exactly 100 ms
			// pass.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			renderer.onDrawFrame(null);
			for (Roller r : list) {
				float[] b = before.get(r);
				// Counted only on the frame a roller enters the state.
				boolean fadeIn = r.state == Roller.STATE_FADE_IN && b[2] != Roller.STATE_FADE_IN;
				boolean fadeOut = r.state == Roller.STATE_FADE_OUT && b[2] != Roller.STATE_FADE_OUT;
				if (fade != null && (fadeIn || fadeOut))
					assertEquals(fade, r.fade);
				if (fadeIn) {
					seen[1]++;
				} else if (r.x != b[0] || r.y != b[1]) {
					assertEquals(r.dir.x * r.size, r.x - b[0], 1e-4f);
					assertEquals(r.dir.y * r.size, r.y - b[1], 1e-4f);
					seen[0]++;
				}
				if (fadeOut)
					seen[2]++;
				if (r.state == Roller.STATE_FLIP && b[2] == Roller.STATE_WAIT) {
					if (dir != null)
						assertEquals(dir, r.dir);
					seen[3]++;
				}
				// Rollers keep their whole body inside a plane running from -10 to 10 on each
				// axis.
				float range = 10 - r.size / 2;
				assertTrue(Math.abs(r.x) <= range && Math.abs(r.y) <= range);
			}
		}
		return seen;
	}

	@Test
	public void sceneFromSettingsRollsFadesAndAnswersTouch() throws Exception {
		prefs.edit().putInt("SHARED_PREFS_NUM_SHAPES", 30).putInt("SHARED_PREFS_SHAPE_SIZE", 50)
				.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 40).putInt("SHARED_PREFS_FADE_FREQ", 0)
				.putString("SHARED_PREFS_DIRECTION", "1").putString("SHARED_PREFS_FADE_TYPE", "1")
				.putString("SHARED_PREFS_COLOR_1", "#112233").putString("SHARED_PREFS_COLOR_2", "#445566").commit();
		ExodusRenderer renderer = load();
		Scene scene = renderer.scene;
		List<Roller> list = rollers(scene);
		assertEquals(30, list.size());
		Set<Integer> colors = new HashSet<>();
		for (Roller r : list) {
			// size 50 and randomness 40 give sizes 1.75 .. 3.25
			assertTrue(r.size > 1.7499f && r.size < 3.2501f);
			colors.add(r.color().intColor);
		}
		// Rollers use only colour 1 and colour 2, and both occur.
		assertEquals(Set.of(0xff112233, 0xff445566), colors);

		// Direction 1 and fade type 1 give UP and RISE; fade frequency 0 leaves fade-ins but no
		// fade-outs.
		int[] seen = run(renderer, 60, Scene.Dir.UP, Scene.Fade.RISE);
		assertTrue(seen[0] > 0 && seen[1] > 0);
		assertEquals(0, seen[2]);

		renderer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 200, 0));
		assertEquals(31, list.size());
		Roller born = list.get(30);
		assertEquals(2.5f, born.x, 1e-4f);
		// A tap at (360, 200) on the 480x800 surface adds a roller at (2.5, 3.75) that fades in,
		// and marks another roller for removal so the count can return to 30.
		assertEquals(3.75f, born.y, 1e-4f);
		assertEquals(Roller.STATE_FADE_IN, born.state);
		Roller doomed = list.stream().filter(r -> r.kill).findFirst().get();
		renderer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 300, 0));
		// Dragging from there to (200, 300) sets the direction to LEFT and the vertical tilt to
		// -0.1.
		assertEquals(Scene.Dir.LEFT, renderer.mParams.direction);
		assertEquals(-0.1f, scene.verticalTilt, 1e-4f);
		assertTrue(run(renderer, 40, Scene.Dir.LEFT, Scene.Fade.RISE)[3] > 0);
		assertFalse(list.contains(doomed));
		assertEquals(30, list.size());
		// The marked roller is gone and the count is back at 30, which numShapes kept throughout.
		assertEquals(30, scene.numShapes);

		prefs.edit().putInt("SHARED_PREFS_FADE_FREQ", 100).commit();
		seen = run(renderer, 40, Scene.Dir.LEFT, Scene.Fade.RISE);
		// At fade frequency 100 no flip starts, while rollers do fade out.
		assertEquals(0, seen[3]);
		assertTrue(seen[2] > 0);
	}

	@Test
	public void randomSettingsPickRealDirectionsAndFades() throws Exception {
		// Value 0 picks direction and fade at random; 60 frames bring out all four directions and
		// all three fades.
		prefs.edit().putString("SHARED_PREFS_DIRECTION", "0").putString("SHARED_PREFS_FADE_TYPE", "0").commit();
		ExodusRenderer renderer = load();
		Set<Scene.Dir> dirs = EnumSet.noneOf(Scene.Dir.class);
		Set<Scene.Fade> fades = EnumSet.noneOf(Scene.Fade.class);
		for (int i = 0; i < 60; i++) {
			run(renderer, 1, null, null);
			for (Roller r : rollers(renderer.scene)) {
				if (r.state == Roller.STATE_FLIP)
					dirs.add(r.dir);
				else if (r.state != Roller.STATE_WAIT)
					fades.add(r.fade);
			}
		}
		assertEquals(EnumSet.of(Scene.Dir.UP, Scene.Dir.DOWN, Scene.Dir.LEFT, Scene.Dir.RIGHT), dirs);
		assertEquals(EnumSet.of(Scene.Fade.RISE, Scene.Fade.BALLOON, Scene.Fade.TILT), fades);
	}

	@Test
	public void highlightColourMarksMovingRollersOrRestingOnesWhenReversed() throws Exception {
		prefs.edit().putBoolean("SHARED_PREFS_HIGHLIGHT", true).putBoolean("SHARED_PREFS_HIGHLIGHT_REVERSE", false).commit();
		ExodusRenderer renderer = load();
		Params p = renderer.mParams;
		Roller r = rollers(renderer.scene).get(0);
		// With highlight on, a resting roller keeps its own colour while flipping and fading-out
		// ones share highlightColor.
		assertNotSame(p.highlightColor, r.color());
		r.state = Roller.STATE_FLIP;
		assertSame(p.highlightColor, r.color());
		r.state = Roller.STATE_FADE_OUT;
		assertSame(p.highlightColor, r.color());

		prefs.edit().putBoolean("SHARED_PREFS_HIGHLIGHT_REVERSE", true).commit();
		r = rollers(renderer.scene).get(0);
		// Reversed, the resting roller takes highlightColor and a flipping one does not; the
		// change applies without a new frame.
		assertSame(p.highlightColor, r.color());
		r.state = Roller.STATE_FLIP;
		assertNotSame(p.highlightColor, r.color());

		prefs.edit().putBoolean("SHARED_PREFS_HIGHLIGHT", false).commit();
		assertNotSame(p.highlightColor, rollers(renderer.scene).get(0).color());
	}

	@Test
	public void settingsRebuildRollersOnlyWhenNeededAndWaitForBatches() throws Exception {
		ExodusRenderer renderer = load();
		List<Roller> list = rollers(renderer.scene);
		Roller first = list.get(0);
		prefs.edit().putInt("SHARED_PREFS_WAIT_TIME", 10).commit();
		// A wait-time change, stored as a hundredth (10 gives 0.1), keeps the same rollers, while
		// a new count resizes the list.
		assertEquals(0.1f, renderer.mParams.rollerWaitTime, 1e-6f);
		assertSame(first, list.get(0));
		prefs.edit().putInt("SHARED_PREFS_NUM_SHAPES", 20).commit();
		assertEquals(20, list.size());

		prefs.edit().putBoolean("lockdown", true).commit();
		prefs.edit().putInt("SHARED_PREFS_NUM_SHAPES", 5).putInt("SHARED_PREFS_WAIT_TIME", 20).commit();
		// While lockdown is on, edits change neither rollers nor parameters; clearing it applies
		// both at once.
		assertEquals(20, list.size());
		assertEquals(0.1f, renderer.mParams.rollerWaitTime, 1e-6f);
		prefs.edit().putBoolean("lockdown", false).commit();
		assertEquals(5, list.size());
		assertEquals(0.2f, renderer.mParams.rollerWaitTime, 1e-6f);

		prefs.edit().putBoolean("ignore", true).commit();
		prefs.edit().putInt("SHARED_PREFS_NUM_SHAPES", 8).commit();
		// An edit made while ignore is set is skipped, and is picked up by the next edit after
		// ignore is cleared.
		assertEquals(5, list.size());
		prefs.edit().putBoolean("ignore", false).commit();
		prefs.edit().putInt("SHARED_PREFS_WAIT_TIME", 30).commit();
		assertEquals(8, list.size());
	}
}
