package com.pelvalia.util;

import android.annotation.SuppressLint;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GL capabilities, currently of the graphics chip (VENDOR string) and renderer (RENDERER string)
 */
public class GlCapabilities {

	private final static String tag;

	static {
		tag = GlCapabilities.class.getSimpleName();
	}

	/**
	 * These are written by the probe thread before it counts the latch down. The constructor reads
	 * nothing until the wait returns.
	 */
	String vendor;
	String renderer;
	
	/**
	 * Blocks until the probe thread has read the GL strings
	 */
	public GlCapabilities() {
		CountDownLatch latch = new CountDownLatch(1);
		// Blocks the calling thread until the probe has counted the latch down.
		new Thread(new GlInfoProbe(this, latch)).start();
		try {
			// If interrupted, the constructor returns early, and vendor and renderer may still be
			// null.
			latch.await();
		} catch (InterruptedException e) {
		}
	}

	/*
	 * Picks the first config that supports OpenGL ES 2.0.
	 */
	@SuppressLint("InlinedApi")
	final EGLConfig chooseConfig(EGL10 pEgl, EGLDisplay pDisplay) {

		// This is the same selection as in OffscreenEglContext. It is package-private so that
		// GlInfoProbe can use it.
		int[] configSpec = {
				EGL10.EGL_RENDERABLE_TYPE, 0x0004,
				EGL10.EGL_NONE
		};

		int[] config_count = new int[1];
		pEgl.eglChooseConfig(pDisplay, configSpec, null, 0, config_count);
		int num_configs = config_count[0];
		EGLConfig[] configs = new EGLConfig[num_configs];

		pEgl.eglChooseConfig(pDisplay, configSpec, configs, num_configs, config_count);
		return configs[0];
	}
	
	public String getRenderer() {
		return renderer;
	}
}
