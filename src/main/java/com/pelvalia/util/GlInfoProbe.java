package com.pelvalia.util;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Reads the GL vendor and renderer strings on a separate thread, using a temporary offscreen GL context.
 */
class GlInfoProbe implements Runnable {

	final GlCapabilities owner;
	final CountDownLatch latch;

	GlInfoProbe(GlCapabilities caps, CountDownLatch pLatch) {
		this.owner = caps;
		this.latch = pLatch;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void run() {

		EGLSurface surface;
		EGLContext renderContext;
		EGL10 egl;
		EGLDisplay mEglDisplay;
		EGLConfig mEglConfig;

		int[] versionArray = new int[2];
		// A 16×16 pbuffer is enough to make the context current. Nothing is drawn.
		int[] pbufferAttribs = {
				// must specify attribute-value pairs
				EGL10.EGL_WIDTH, 16,
				EGL10.EGL_HEIGHT, 16,
				EGL10.EGL_NONE
		};

		// The GLES20 calls below need an ES 2 context and config.
		int[] contextAttrs = new int[] { 0x3098, 2, EGL10.EGL_NONE };

		try {
			egl = (EGL10) EGLContext.getEGL();
			mEglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(mEglDisplay, versionArray);
			mEglConfig = owner.chooseConfig(egl, mEglDisplay);
			renderContext = egl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
			surface = egl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, pbufferAttribs);
			// The context is current only on this probe thread, never on the thread that built
			// GlCapabilities.
			egl.eglMakeCurrent(mEglDisplay, surface, surface, renderContext);

			// Get the info
			owner.vendor = GLES20.glGetString(GLES20.GL_VENDOR);
			owner.renderer = GLES20.glGetString(GLES20.GL_RENDERER);

			// Surface and context are destroyed before the waiter is released. The display is not
			// terminated.
			egl.eglDestroySurface(mEglDisplay, surface);
			egl.eglDestroyContext(mEglDisplay, renderContext);
		} catch (RuntimeException e) {
			// A failed EGL step, such as no matching config, leaves vendor and renderer null.
			Log.e(GlInfoProbe.class.getSimpleName(), "Reading the GL strings failed", e);
		}

		// Counted down only after both fields are written, so the waiting constructor sees them.
		latch.countDown();

		// keep the probe thread alive a little longer after releasing the waiting thread
		long sleepMs;
		// Only the waiter has been released. This thread lives 500 ms more on this vendor/renderer
		// pair, and 150 ms otherwise.
		if("Hisilicon Technologies".equals(owner.vendor) && "Immersion.16".equals(owner.renderer)) {
			sleepMs = 500;
		} else {
			sleepMs = 150;
		}
		try {
			Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
		}
	}

}
