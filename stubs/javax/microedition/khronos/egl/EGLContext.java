/*
 * Stand-in for the device's EGL, used at test time only (stubs/ is on the test class path ahead of
 * android-all, whose EGLContext.getEGL() needs native code). getEGL() returns a plain EGL that
 * hands out display, config, context and surface objects and answers true; it counts the buffer
 * swaps, one per frame shown. Drawing itself goes through Robolectric's GLES20 shadow.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
    private static final Plain10 EGL_INSTANCE = new Plain10();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /** A context whose GL object does nothing and returns zero, false or null. */
    static class Plain extends EGLContext {
        /**
         * Calls on this GL do no work, unlike a device GL10, which draws and returns real values.
         */
        private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("toString")) return "GL10 stand-in";
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == float.class) return 0f;
                    return null;
                });

        @Override
        public GL getGL() {
            return gl;
        }
    }

    /** The plain EGL: every call succeeds. */
    public static class Plain10 implements EGL10 {
        /** Buffer swaps so far, one per frame shown. */
        public final AtomicInteger swaps = new AtomicInteger();
        private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
        private EGLSurface currentSurface = EGL_NO_SURFACE;
        private EGLContext currentContext = EGL_NO_CONTEXT;

        public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
            // attrib_list is ignored and one new config is always reported, whereas a real EGL
            // returns only the configs that match the requested attributes, possibly none.
            if (configs != null && config_size > 0) configs[0] = new EGLConfig() { };
            if (num_config != null) num_config[0] = 1;
            return true;
        }
        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { return true; }
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) { return new Plain(); }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) { return new EGLSurface() { }; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) { return new EGLSurface() { }; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) { return new EGLSurface() { }; }
        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
        /**
         * Every attribute reads 0 here, whereas a real EGL reports the config's actual value, such
         * as its colour bit sizes.
         */
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { value[0] = 0; return true; }
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) { return eglChooseConfig(display, null, configs, config_size, num_config); }
        public synchronized EGLContext eglGetCurrentContext() { return currentContext; }
        public synchronized EGLDisplay eglGetCurrentDisplay() { return currentDisplay; }
        public synchronized EGLSurface eglGetCurrentSurface(int readdraw) { return currentSurface; }
        public EGLDisplay eglGetDisplay(Object native_display) { return new EGLDisplay() { }; }
        public int eglGetError() { return 0x3000; } // EGL_SUCCESS
        public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
            if (major_minor != null) { major_minor[0] = 1; major_minor[1] = 0; }
            return true;
        }
        /**
         * No argument is checked, unlike a real EGL, which returns false and sets an error for an
         * invalid display, surface or context.
         */
        public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            currentDisplay = display;
            currentSurface = draw;
            currentContext = context;
            return true;
        }
        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { value[0] = 0; return true; }
        public String eglQueryString(EGLDisplay display, int name) { return ""; }
        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { value[0] = 0; return true; }
        public boolean eglReleaseThread() { return true; }
        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { swaps.incrementAndGet(); return true; }
        public boolean eglTerminate(EGLDisplay display) { return true; }
        public boolean eglWaitGL() { return true; }
        public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
    }
}
