/*
 * Draws one frame off-screen: an EGL pbuffer surface of a fixed size with an OpenGL ES 2.0 context,
 * its config chosen as the wallpaper chooses one. setRenderer tells the renderer about the surface,
 * getBitmap draws a frame and reads it back into a Bitmap, and close lets go of it all. All calls
 * are to come from one thread, as the context is made current on the caller's thread.
 */
package com.allarix.exodus;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class PixelBuffer {
	private final int mWidth;
	private final int mHeight;
	private final EGL10 mEgl;
	private final EGLDisplay mEglDisplay;
	private final EGLConfig mEglConfig;
	private final EGLContext mEglContext;
	private final EGLSurface mEglSurface;
	private final GL10 mGL;
	private final GLWallpaperService.DefaultContextFactory mContextFactory = new GLWallpaperService.DefaultContextFactory();
	private GLWallpaperService.Renderer mRenderer;

	PixelBuffer(int width, int height) {
		mWidth = width;
		mHeight = height;
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		mEgl.eglInitialize(mEglDisplay, new int[2]);
		mEglConfig = new MultisampleConfigChooser(1).chooseConfig(mEgl, mEglDisplay);
		mEglContext = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
		int[] attribs = { EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE };
		mEglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, attribs);
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		mGL = (GL10) mEglContext.getGL();
	}

	void setRenderer(GLWallpaperService.Renderer renderer) {
		mRenderer = renderer;
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		mRenderer.onSurfaceCreated(mGL, mEglConfig);
		mRenderer.onSurfaceChanged(mGL, mWidth, mHeight);
	}

	/**
	 * GL hands back rows bottom-up as R, G, B, A bytes; the Bitmap takes them top-down as ARGB,
	 * opaque as the wallpaper's own surface.
	 */
	Bitmap getBitmap() {
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		mRenderer.onDrawFrame(mGL);

		ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

		int[] pixels = new int[mWidth * mHeight];
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				int i = ((mHeight - 1 - y) * mWidth + x) * 4;
				int r = buffer.get(i) & 0xff;
				int g = buffer.get(i + 1) & 0xff;
				int b = buffer.get(i + 2) & 0xff;
				pixels[y * mWidth + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
		return bitmap;
	}

	void close() {
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
		mEgl.eglTerminate(mEglDisplay);
	}
}
