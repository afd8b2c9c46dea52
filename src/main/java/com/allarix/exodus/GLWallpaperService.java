/*
 * A wallpaper service whose engines draw with OpenGL ES 2.0. Each GLEngine runs a GLThread that
 * sets up EGL once the engine has a surface, tells its Renderer when the surface is created and
 * when its size changes, and then draws frame after frame (render mode 1) or on request (mode 0).
 * The thread waits while the wallpaper is hidden, lets go of the EGL surface when the surface is
 * destroyed, and ends when the engine is destroyed.
 */
package com.allarix.exodus;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLWallpaperService extends WallpaperService {

	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	/**
	 * Makes OpenGL ES 2.0 contexts, as Scene draws with GLES20.
	 */
	static class DefaultContextFactory implements EGLContextFactory {
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	public class GLEngine extends Engine {
		GLThread mGLThread;
		private GLSurfaceView.EGLConfigChooser mEGLConfigChooser;
		private GLWrapper mGLWrapper;

		public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
			mEGLConfigChooser = configChooser;
		}

		/** Takes effect when the thread next creates its EGL surface. */
		public void setGLWrapper(GLWrapper glWrapper) {
			mGLWrapper = glWrapper;
		}

		/** Starts the GL thread; a config chooser must be set first, or a default one is used. */
		public void setRenderer(Renderer renderer) {
			if (mEGLConfigChooser == null) {
				mEGLConfigChooser = new MultisampleConfigChooser(1);
			}
			mGLThread = new GLThread(renderer, mEGLConfigChooser, new DefaultContextFactory(), new DefaultWindowSurfaceFactory());
			mGLThread.start();
		}

		public void setRenderMode(int renderMode) {
			mGLThread.setRenderMode(renderMode);
		}

		public void requestRender() {
			mGLThread.requestRender();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mGLThread.setPaused(!visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mGLThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mGLThread.onWindowResize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mGLThread.requestExitAndWait();
		}

		class GLThread extends Thread {
			final Renderer mRenderer;
			private final GLSurfaceView.EGLConfigChooser mConfigChooser;
			private final EGLContextFactory mContextFactory;
			private final EGLWindowSurfaceFactory mSurfaceFactory;

			// Guarded by this.
			private boolean mDone;
			private boolean mPaused;
			private SurfaceHolder mHolder;
			private int mWidth;
			private int mHeight;
			private boolean mSizeChanged;
			private boolean mRequestRender = true;
			private int mRenderMode = RENDERMODE_CONTINUOUSLY;

			// Used on this thread only, but mEglSurface is also read by surfaceDestroyed.
			private EGL10 mEgl;
			private EGLDisplay mEglDisplay;
			private EGLConfig mEglConfig;
			private EGLContext mEglContext;
			private volatile EGLSurface mEglSurface;
			private GL10 mGL;

			GLThread(Renderer renderer, GLSurfaceView.EGLConfigChooser chooser, EGLContextFactory contextFactory,
					EGLWindowSurfaceFactory surfaceFactory) {
				super("GLThread");
				mRenderer = renderer;
				mConfigChooser = chooser;
				mContextFactory = contextFactory;
				mSurfaceFactory = surfaceFactory;
			}

			@Override
			public void run() {
				try {
					while (waitForFrame()) {
						drawFrame();
					}
				} catch (InterruptedException e) {
					// ends the thread
				} finally {
					destroySurface();
					if (mEglContext != null) {
						mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
						mEgl.eglTerminate(mEglDisplay);
						mEglContext = null;
					}
				}
			}

			/**
			 * Waits until a frame is due: a surface with a size, not paused, and continuous
			 * rendering or a request. Lets go of the EGL surface once the surface is gone. Returns
			 * false when the thread is to end.
			 */
			private synchronized boolean waitForFrame() throws InterruptedException {
				while (!mDone) {
					if (mHolder == null && mEglSurface != null) {
						destroySurface();
						notifyAll();
					}
					if (mHolder != null && !mPaused && mWidth > 0 && mHeight > 0
							&& (mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY)) {
						mRequestRender = false;
						return true;
					}
					wait();
				}
				return false;
			}

			private void drawFrame() {
				SurfaceHolder holder;
				int width, height;
				boolean sizeChanged;
				synchronized (this) {
					holder = mHolder;
					width = mWidth;
					height = mHeight;
					sizeChanged = mSizeChanged;
					mSizeChanged = false;
				}
				if (mEglContext == null) {
					mEgl = (EGL10) EGLContext.getEGL();
					mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
					mEgl.eglInitialize(mEglDisplay, new int[2]);
					mEglConfig = mConfigChooser.chooseConfig(mEgl, mEglDisplay);
					mEglContext = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
				}
				if (mEglSurface == null) {
					mEglSurface = mSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
					mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
					GL gl = mEglContext.getGL();
					if (mGLWrapper != null) {
						gl = mGLWrapper.wrap(gl);
					}
					mGL = (GL10) gl;
					mRenderer.onSurfaceCreated(mGL, mEglConfig);
					sizeChanged = true;
				}
				if (sizeChanged) {
					mRenderer.onSurfaceChanged(mGL, width, height);
				}
				mRenderer.onDrawFrame(mGL);
				mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			}

			private void destroySurface() {
				if (mEglSurface != null) {
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
					mEglSurface = null;
				}
			}

			synchronized void surfaceCreated(SurfaceHolder holder) {
				mHolder = holder;
				notifyAll();
			}

			synchronized void onWindowResize(int width, int height) {
				mWidth = width;
				mHeight = height;
				mSizeChanged = true;
				mRequestRender = true;
				notifyAll();
			}

			/** Returns once the thread no longer draws into the surface. */
			synchronized void surfaceDestroyed() {
				mHolder = null;
				notifyAll();
				while (mEglSurface != null && !mDone && isAlive()) {
					try {
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}

			synchronized void setPaused(boolean paused) {
				mPaused = paused;
				notifyAll();
			}

			synchronized void setRenderMode(int renderMode) {
				mRenderMode = renderMode;
				notifyAll();
			}

			synchronized void requestRender() {
				mRequestRender = true;
				notifyAll();
			}

			void requestExitAndWait() {
				synchronized (this) {
					mDone = true;
					notifyAll();
				}
				try {
					join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
