/*
 * Wraps a float[16] owned by the caller and forwards rotate, scale and translate to
 * android.opengl.Matrix at offset 0.
 */
package com.pelvalia.core.anim;

import android.opengl.Matrix;

/**
 * Applies transforms to a 4x4 column-major matrix the way android.opengl.Matrix does: each one
 * is multiplied on the right, so it acts on the content before the ones applied earlier.
 */
public class MatrixCanvas {
	private final float[] matrix;

	public MatrixCanvas(float[] matrix) {
		// The array is kept, not copied, so every call changes the caller's matrix in place.
		this.matrix = matrix;
	}

	/**
	 * @param angle the angle in degrees about the axis (x, y, z)
	 */
	public void rotate(float angle, float x, float y, float z) {
		Matrix.rotateM(matrix, 0, angle, x, y, z);
	}

	public void scale(float x, float y, float z) {
		Matrix.scaleM(matrix, 0, x, y, z);
	}

	public void translate(float x, float y, float z) {
		Matrix.translateM(matrix, 0, x, y, z);
	}
}
