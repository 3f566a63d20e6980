/*
 * Stands in for the platform's com.google.android.gles_jni.EGLContextImpl, whose constructor loads the GPU's
 * native GL binding (GLImpl): a context here is its handle only. The host has no GL10 binding to hand out.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Unlike the platform class, which returns the GLImpl its constructor made, every context
        // here returns null.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
