package com.allarix.exodus;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements
        EGLWindowSurfaceFactory {

    /**
     * Blocks the calling thread until a surface is created, or returns null once the thread is
     * interrupted, keeping its interrupt flag. Any exception from the EGL call is swallowed and
     * counts as a failed attempt.
     */
    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        // The createWindowSurface call fails until the surface has been
        // created, so keep retrying with a short delay to avoid a tight
        // polling loop.
        while (result == null) {
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow,
                        null);
            } catch (Throwable t) {
            }
            if (result == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
    {
        egl.eglDestroySurface(display, surface);
    }
}
