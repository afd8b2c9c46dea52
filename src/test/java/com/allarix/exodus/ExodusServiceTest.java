/*
 * Drives the wallpaper engine and its GL thread under Robolectric. ExodusService's engine is
 * checked through the frame counter of the EGL object EGLContext.getEGL returns and through its
 * renderer's scene. A Counter renderer on a bare GLWallpaperService shows when the GL thread
 * draws, sleeps and sets up a surface again, and dynamic EGL10 proxies script window-surface
 * creation and config choice. Because the GL thread runs on its own, checks poll with await, and
 * assertIdle waits for the thread to block before counting frames.
 */
package com.allarix.exodus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExodusServiceTest {

	/**
	 * Polls every 5 ms against the wall clock, not the shadowed one, and fails with "timed out"
	 * after 10 seconds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@Test
	public void engineDrawsTheSceneOnItsGLThreadUntilDestroyed() throws Exception {
		ExodusService service = Robolectric.setupService(ExodusService.class);
		GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
		ExodusRenderer renderer = (ExodusRenderer) engine.mGLThread.mRenderer;
		EGLContext.Plain10 egl = (EGLContext.Plain10) EGLContext.getEGL();
		SurfaceHolder holder = engine.getSurfaceHolder();

		// Taken as a baseline rather than assumed zero, since the counter lives on an object
		// fetched through a static getter.
		int before = egl.swaps.get();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		await(() -> egl.swaps.get() >= before + 3);

		Scene scene = renderer.scene;
		assertEquals(480, scene.mWidth);
		assertEquals(800, scene.mHeight);
		assertEquals(ExodusApp.LGPref.SHARED_PREFS_NUM_SHAPES.defInt, scene.numShapes);

		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		// Asserted right after the call, so the touch changes the scene on the calling thread
		// before onTouchEvent returns.
		assertEquals(ExodusApp.LGPref.SHARED_PREFS_NUM_SHAPES.defInt + 1, scene.numShapes);
		engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
		assertEquals(1f, scene.horizontalTilt, 0f);

		engine.onDestroy();
		// Checked straight after onDestroy, so destroying waits for the GL thread to end.
		assertFalse(engine.mGLThread.isAlive());
		PreferenceManager.getDefaultSharedPreferences(service).edit()
				.putInt(ExodusApp.LGPref.SHARED_PREFS_NUM_SHAPES.name(), 7).commit();
		// The count still shows the touch's value, so the destroyed engine no longer follows
		// preference changes.
		assertEquals(ExodusApp.LGPref.SHARED_PREFS_NUM_SHAPES.defInt + 1, scene.numShapes);
	}

	@Test
	public void waitForAWindowSurfaceEndsWhenTheThreadIsInterrupted() throws Exception {
		// an EGL whose window surface never comes, as when the native window is gone
		EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (p, m, a) -> null);
		// Starts non-null so that a null afterwards proves the factory itself returned null.
		EGLSurface[] got = { new EGLSurface() { } };
		boolean[] interrupted = { false };
		Thread t = new Thread(() -> {
			got[0] = new DefaultWindowSurfaceFactory().createWindowSurface(egl, null, null, null);
			interrupted[0] = Thread.currentThread().isInterrupted();
		});
		t.setDaemon(true);
		t.start();
		// Gives the thread time to enter its wait before it is interrupted.
		Thread.sleep(50);
		t.interrupt();
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(null, got[0]);
		assertTrue(interrupted[0]);
	}

	static class Counter implements GLWallpaperService.Renderer {
		/**
		 * Atomic because the GL thread bumps the counts while the test thread reads them.
		 */
		final AtomicInteger created = new AtomicInteger(), changed = new AtomicInteger(), drawn = new AtomicInteger();
		public void onSurfaceCreated(GL10 gl, EGLConfig config) { created.incrementAndGet(); }
		public void onSurfaceChanged(GL10 gl, int width, int height) { changed.incrementAndGet(); }
		public void onDrawFrame(GL10 gl) { drawn.incrementAndGet(); }
	}

	static GLWallpaperService.GLEngine start(Counter counter) {
		GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) Robolectric.setupService(GLWallpaperService.class).onCreateEngine();
		engine.setRenderer(counter);
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
		return engine;
	}

	/** Waits until the GL thread sleeps, then checks that it draws nothing more. */
	static void assertIdle(GLWallpaperService.GLEngine engine, Counter counter) throws InterruptedException {
		// WAITING means the GL thread is blocked; 100 ms with no new frame then shows it stays
		// idle.
		await(() -> engine.mGLThread.getState() == Thread.State.WAITING);
		int drawn = counter.drawn.get();
		Thread.sleep(100);
		assertEquals(drawn, counter.drawn.get());
	}

	@Test
	public void glThreadDrawsOnlyWhileVisibleAndWhenDue() throws Exception {
		Counter counter = new Counter();
		GLWallpaperService.GLEngine engine = start(counter);
		await(() -> counter.drawn.get() > 2);
		engine.onVisibilityChanged(false);
		assertIdle(engine, counter);
		// Mode 0 draws only on request, and a request made while hidden draws nothing.
		engine.setRenderMode(0);
		engine.requestRender();
		assertIdle(engine, counter);
		int drawn = counter.drawn.get();
		engine.onVisibilityChanged(true);
		// Becoming visible in mode 0 draws exactly one frame, and each later requestRender exactly
		// one more.
		await(() -> counter.drawn.get() == drawn + 1);
		assertIdle(engine, counter);
		engine.requestRender();
		await(() -> counter.drawn.get() == drawn + 2);
		assertIdle(engine, counter);
		engine.setRenderMode(1);
		await(() -> counter.drawn.get() > drawn + 4);
		engine.onDestroy();
	}

	@Test
	public void lostSurfaceStopsDrawingAndANewOneIsSetUpAgain() throws Exception {
		Counter counter = new Counter();
		GLWallpaperService.GLEngine engine = start(counter);
		SurfaceHolder holder = engine.getSurfaceHolder();
		await(() -> counter.drawn.get() > 0);
		engine.onVisibilityChanged(false);
		// returns once the thread let go of the surface, even while hidden
		engine.onSurfaceDestroyed(holder);
		engine.onVisibilityChanged(true);
		assertIdle(engine, counter);
		int drawn = counter.drawn.get();
		engine.onSurfaceCreated(holder);
		await(() -> counter.drawn.get() > drawn);
		// Each callback ran twice, once for the first surface and once for the new one.
		assertEquals(2, counter.created.get());
		assertEquals(2, counter.changed.get());
		engine.onDestroy();
	}

	@Test
	public void configChooserFallsBackToCoverageThenPlainConfigs() {
		EGLConfig sample = new EGLConfig() { }, coverage = new EGLConfig() { }, plain = new EGLConfig() { };
		// Attributes the proxy refuses; 0x3032 is the one it answers with the sample config,
		// 0x30E0 the one it answers with coverage.
		int[][] refused = { { 0x3032 } };
		// an EGL that refuses specs naming a refused attribute, and else tells which kind was asked for
		EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (p, m, a) -> {
			EGLConfig found = plain;
			int[] spec = (int[]) a[1];
			for (int i = 0; i < spec.length; i += 2) {
				for (int r : refused[0])
					if (spec[i] == r)
						return false;
				found = spec[i] == 0x3032 ? sample : spec[i] == 0x30E0 ? coverage : found;
			}
			((EGLConfig[]) a[2])[0] = found;
			((int[]) a[4])[0] = 1;
			return true;
		});
		MultisampleConfigChooser chooser = new MultisampleConfigChooser(4);
		// The first spec asked for carries 0x3032, so refusing that attribute falls back to a spec
		// carrying 0x30E0, and ExodusApp.getCoverageAA turns true.
		assertSame(coverage, chooser.chooseConfig(egl, null));
		assertTrue(ExodusApp.getCoverageAA());
		refused[0] = new int[0];
		assertSame(sample, chooser.chooseConfig(egl, null));
		assertFalse(ExodusApp.getCoverageAA());
		refused[0] = new int[] { 0x3032, 0x30E0 };
		// With both refused, the third, plain spec wins and the coverage flag is cleared again.
		assertSame(plain, chooser.chooseConfig(egl, null));
		assertFalse(ExodusApp.getCoverageAA());
		// Every spec tried names this attribute, so refusing it leaves no config and chooseConfig
		// throws.
		refused[0] = new int[] { 0x3025 }; // EGL_DEPTH_SIZE
		try {
			chooser.chooseConfig(egl, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
