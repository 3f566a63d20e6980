/*
 * Stands in for the GPU's EGL driver (the platform's native com.google.android.gles_jni.EGLImpl), which the
 * host cannot load: one display, one OpenGL ES 2.0 config, contexts and pbuffer/window surfaces as plain
 * handles, and a current context per thread. Nothing is drawn.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

    /** EGL_OPENGL_ES2_BIT */
    private static final int ES2_BIT = 0x0004;

    /** attribute/value pairs of the one config: RGBA 8888, 16 bit depth, ES 2, window and pbuffer */
    private static final int[] CONFIG_ATTRIBS = {
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
            EGL_BUFFER_SIZE, 32, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0,
            EGL_RENDERABLE_TYPE, ES2_BIT, EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT,
            EGL_CONFIG_ID, 1, EGL_SAMPLES, 0, EGL_SAMPLE_BUFFERS, 0 };

    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfig() { };

    private static long nextHandle = 1;

    private final ThreadLocal<EGLContext> currentContext = new ThreadLocal<EGLContext>();
    private final ThreadLocal<EGLSurface> currentSurface = new ThreadLocal<EGLSurface>();

    private static synchronized long newHandle() {
        return nextHandle++;
    }

    private static int configAttrib(int attribute) {
        for (int i = 0; i < CONFIG_ATTRIBS.length; i += 2) {
            if (CONFIG_ATTRIBS[i] == attribute) {
                return CONFIG_ATTRIBS[i + 1];
            }
        }
        return -1;
    }

    /** The one config matches when every requested size is at most its own and every requested bit is in its masks. */
    private static boolean matches(int[] attribList) {
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            int have = configAttrib(attribList[i]);
            int want = attribList[i + 1];
            if (want == EGL_DONT_CARE || have < 0) {
                continue;
            }
            boolean mask = attribList[i] == EGL_RENDERABLE_TYPE || attribList[i] == EGL_SURFACE_TYPE;
            if (mask ? (have & want) != want : have < want) {
                return false;
            }
        }
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        int found = matches(attribList) ? 1 : 0;
        if (configs != null && configSize > 0 && found > 0) {
            configs[0] = CONFIG;
        }
        if (numConfig != null) {
            numConfig[0] = found;
        }
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        int v = configAttrib(attribute);
        if (v < 0) {
            return false;
        }
        value[0] = v;
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    /**
     * The config, share context and attributes are ignored, so every call gives a new context,
     * where the platform returns EGL_NO_CONTEXT for a bad config.
     */
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(newHandle());
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(newHandle());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(newHandle());
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurfaceImpl(newHandle());
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (context.equals(currentContext.get())) {
            currentContext.remove();
        }
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (surface.equals(currentSurface.get())) {
            currentSurface.remove();
        }
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        EGLContext context = currentContext.get();
        return context != null ? context : EGL_NO_CONTEXT;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return currentContext.get() != null ? DISPLAY : EGL_NO_DISPLAY;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        EGLSurface surface = currentSurface.get();
        return surface != null ? surface : EGL_NO_SURFACE;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    public int eglGetError() {
        // Always EGL_SUCCESS, even after a call with a bad display or surface, where the
        // platform's EGL would report an error such as EGL_BAD_DISPLAY.
        return EGL_SUCCESS;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (context == null || context == EGL_NO_CONTEXT) {
            currentContext.remove();
            currentSurface.remove();
        } else {
            currentContext.set(context);
            currentSurface.set(draw);
        }
        return true;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        // Always false with value untouched, unlike the platform, which answers attributes such as
        // EGL_CONFIG_ID for a valid context.
        return false;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        if (name == EGL_VERSION) {
            return "1.4";
        }
        return name == EGL_VENDOR ? "host" : "";
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        // Always false with value untouched, so asking for EGL_WIDTH or EGL_HEIGHT gives no size,
        // unlike the platform, which fills them for a valid surface.
        return false;
    }

    public boolean eglReleaseThread() {
        currentContext.remove();
        currentSurface.remove();
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
