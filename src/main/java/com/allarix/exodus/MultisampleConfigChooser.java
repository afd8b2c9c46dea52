/*
 * Chooses an EGL config for OpenGL ES 2.0 with a depth buffer. With more than one sample it asks
 * for multisampling first, then for NVIDIA's coverage multisampling (which Scene must clear with
 * the coverage bit, so it is reported through ExodusApp.setCoverageAA), and then for neither.
 */
package com.allarix.exodus;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

	private final int mSamples;

	public MultisampleConfigChooser(int samples) {
		mSamples = samples;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		boolean coverageAA = false;
		EGLConfig config = null;
		if (mSamples > 1) {
			config = firstConfig(egl, display, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, mSamples);
			if (config == null) {
				config = firstConfig(egl, display, EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, mSamples);
				coverageAA = (config != null);
			}
		}
		if (config == null) {
			config = firstConfig(egl, display);
		}
		if (config == null) {
			throw new IllegalArgumentException("No OpenGL ES 2.0 config with a depth buffer");
		}
		ExodusApp.setCoverageAA(coverageAA);
		return config;
	}

	/**
	 * Returns the first config of at least RGB565 with a 16 bit depth buffer that also has the
	 * extra attribute pairs, or null when there is none.
	 */
	private EGLConfig firstConfig(EGL10 egl, EGLDisplay display, int... extra) {
		int[] base = {
				EGL10.EGL_RED_SIZE, 5,
				EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		};
		int[] spec = new int[base.length + extra.length + 1];
		System.arraycopy(base, 0, spec, 0, base.length);
		System.arraycopy(extra, 0, spec, base.length, extra.length);
		spec[spec.length - 1] = EGL10.EGL_NONE;

		int[] num = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		if (!egl.eglChooseConfig(display, spec, configs, 1, num) || num[0] < 1) {
			return null;
		}
		return configs[0];
	}
}
