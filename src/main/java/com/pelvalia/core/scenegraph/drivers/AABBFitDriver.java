/*
 * Builds a detached node's local matrix from a fixed fit target and the gestures added up so far.
 * setBounds works out the box centre and the fit distance, and the gesture methods only add to
 * scale, rotation, tilt and the move. update combines all of these with the time since
 * construction, so the fit starts the moment the driver is created.
 */
package com.pelvalia.core.scenegraph.drivers;

import android.opengl.Matrix;

import com.pelvalia.player.scenegraph.JNINode;

/**
 * Drives detached content: over its duration it moves the content's axis-aligned bounding box
 * from where it was seen to the middle of the view, at the distance where it fits the 70-degree
 * view; the gestures then scale, turn, tilt and move it about its centre.
 */
public class AABBFitDriver extends Driver {
    private static final double HALF_FOV_TAN = Math.tan(Math.toRadians(35));

    private final long duration;
    private final long startTime;

    private final float[] center = new float[3];
    private final float[] fit = new float[3];
    private float distance = 1f;
    private float viewHeight = 1f;

    private float scale = 1f;
    private float rotation;
    private float tilt;
    private float moveX;
    private float moveY;

    /**
     * @param duration the length of the fit in microseconds
     */
    public AABBFitDriver(long duration) {
        // The duration is kept in milliseconds to match currentTimeMillis: 500000 µs gives 500 ms.
        this.duration = duration / 1000;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Sets the box to fit (in the driven node's space) and the view it must fit in, in pixels.
     */
    public void setBounds(float[] min, float[] max, int viewWidth, int viewHeight) {
        float aspect = (viewWidth > 0 && viewHeight > 0) ? (float) viewWidth / viewHeight : 1f;
        this.viewHeight = viewHeight > 0 ? viewHeight : 1f;
        for (int i = 0; i < 3; i++) {
            center[i] = (min[i] + max[i]) / 2;
        }
        float halfWidth = (max[0] - min[0]) / 2;
        float halfHeight = (max[1] - min[1]) / 2;
        float halfDepth = (max[2] - min[2]) / 2;
        // This is the depth at which both the box's height and its width fit, plus half its depth
        // so its front stays inside. A box 2 high, 1 wide and 0.4 deep in a view of aspect 0.5
        // needs max(1.43, 1.43) + 0.2 ≈ 1.63.
        distance = (float) Math.max(halfHeight / HALF_FOV_TAN, halfWidth / (HALF_FOV_TAN * aspect)) + halfDepth;
        fit[0] = -center[0];
        fit[1] = -center[1];
        fit[2] = -distance - center[2];
    }

    public boolean isComplete() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    public void scale(float factor) {
        scale *= factor;
    }

    public void rotate(float degrees) {
        rotation += degrees;
    }

    public void tilt(float degrees) {
        tilt += degrees;
    }

    /**
     * Moves the content by a screen delta in pixels, at the depth it was fitted to.
     */
    public void move(float dx, float dy) {
        // At depth distance the view spans 2 · distance · tan(35°) vertically, so at 1.43 in a
        // view 1000 pixels high that is about 0.002 per pixel; screen y grows downward, hence
        // moveY is reduced.
        float metresPerPixel = (float) (2 * distance * HALF_FOV_TAN) / viewHeight;
        moveX += dx * metresPerPixel;
        moveY -= dy * metresPerPixel;
    }

    @Override
    public void update(JNINode node, float[] matrix) {
        // A duration of 0 moves the node to the fitted pose at once.
        float progress = duration > 0 ? Math.min(1f, (float) (System.currentTimeMillis() - startTime) / duration) : 1f;
        // At progress 0 this cancels the last translate, so the node stays where it was seen; at
        // progress 1 the centre lands at (0, 0, -distance) plus the move.
        Matrix.translateM(matrix, 0, fit[0] * progress + center[0] + moveX, fit[1] * progress + center[1] + moveY, fit[2] * progress + center[2]);
        Matrix.rotateM(matrix, 0, rotation, 0, 0, 1);
        Matrix.rotateM(matrix, 0, tilt, 1, 0, 0);
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.translateM(matrix, 0, -center[0], -center[1], -center[2]);
    }
}
