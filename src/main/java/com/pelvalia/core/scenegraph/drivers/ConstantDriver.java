/*
 * Stores its own 16-float copy of a matrix and writes it over the output on each update, ignoring
 * the identity already there.
 */
package com.pelvalia.core.scenegraph.drivers;

import android.opengl.Matrix;

import com.pelvalia.player.scenegraph.JNINode;

/**
 * Drives a node with a fixed matrix, the identity until one is set.
 */
public class ConstantDriver extends Driver {
    private final float[] matrix = new float[16];

    public ConstantDriver() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void setMatrix(float[] matrix) {
        // The values are copied, so later changes to the caller's array have no effect; an array
        // shorter than 16 throws.
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    @Override
    public void update(JNINode node, float[] matrix) {
        System.arraycopy(this.matrix, 0, matrix, 0, 16);
    }
}
