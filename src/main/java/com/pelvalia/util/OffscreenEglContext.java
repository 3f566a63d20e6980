/*
 * Creates an EGL display, an OpenGL ES 2.0 config, a context from the supplied factory and a
 * pbuffer of the given size, then makes them current on the constructing thread, so GL calls can
 * run without a window. destroy undoes this in reverse order and should run on that same thread,
 * because the current EGL context belongs to a thread.
 */
package com.pelvalia.util;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL context that runs offscreen.
 */
public class OffscreenEglContext {

	private final static String tag;

	static {
		tag = OffscreenEglContext.class.getSimpleName();
	}

	private EGL10 egl;
	private EGLContext context;
	private EGLSurface surface;
	private EGLConfig config;
	private EGLDisplay display;
	private GLSurfaceView.EGLContextFactory contextFactory;

	public OffscreenEglContext(GLSurfaceView.EGLContextFactory contextFactory,
			int width,
			int height) {
		this.contextFactory = contextFactory;

		int[] versionArray = new int[2];
		int[] pbufferAttribs = {
				// must specify attribute-value pairs
				EGL10.EGL_WIDTH, width,
				EGL10.EGL_HEIGHT, height,
				EGL10.EGL_NONE
		};

		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, versionArray);
		config = this.chooseConfig();

		context = contextFactory.createContext(egl, display, config);
		surface = egl.eglCreatePbufferSurface(display, config, pbufferAttribs);

		// A failed make-current is only logged: the object is still built, and later GL calls on
		// this thread have no current context.
		if (!egl.eglMakeCurrent(display, surface, surface, context)) {
			Log.d(tag, "eglMakeCurrent failed!");
			Log.d(tag, "eglGetError: " + egl.eglGetError());
		}
	}

	/*
	 * Picks the first config that supports OpenGL ES 2.0.
	 */
	@SuppressLint("InlinedApi")
	private EGLConfig chooseConfig() {

		int[] configSpec = {
				EGL10.EGL_RENDERABLE_TYPE, 0x0004,
				EGL10.EGL_NONE
		};

		int[] config_count = new int[1];
		// The first call passes a null array and only counts the matches; the second fills an
		// array of that size. With zero matches, configs[0] throws ArrayIndexOutOfBoundsException.
		egl.eglChooseConfig(display, configSpec, null, 0, config_count);
		int num_configs = config_count[0];
		EGLConfig[] configs = new EGLConfig[num_configs];

		egl.eglChooseConfig(display, configSpec, configs, num_configs, config_count);
		return configs[0];
	}

	/**
	 * Unbinds and destroys the pbuffer, releases the context through the same factory that
	 * created it, and terminates the display.
	 */
	public void destroy() {
		// Unbinding first means nothing is current while the surface and the context are
		// destroyed.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		contextFactory.destroyContext(egl, display, context);
		egl.eglTerminate(display);
	}
}
