/*
 * Each event method starts or stops one animation set on the POI. update then rebuilds the node's
 * matrix from the POI's current transform and animations on every frame. The POI is read through
 * the node each time, so a replaced POI takes effect on the next update.
 */
package com.pelvalia.player.scenegraph.drivers;

import android.opengl.Matrix;

import com.pelvalia.core.anim.Animations;
import com.pelvalia.core.anim.MatrixCanvas;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.data.POI;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.PoiNode;

/**
 * Drives a POI's node with the POI's transform and its started animations. The animations act at
 * the POI's place in its parent's axes, before the transform's turn and scale, so the update
 * animations' offsets, angles and scale ratios between two versions of a POI add up to the old
 * version. The node's events start the animations of the matching event.
 */
public class LegacyPOIDriver extends Driver {
    private final PoiNode node;

    public LegacyPOIDriver(PoiNode node) {
        this.node = node;
    }

    public void onCreate() {
        node.getPoi().animations.start(Animations.ON_CREATE);
    }

    public void onUpdate() {
        node.getPoi().animations.start(Animations.ON_UPDATE);
    }

    public void onClick() {
        node.getPoi().animations.start(Animations.ON_CLICK);
    }

    public void onFocus() {
        node.getPoi().animations.start(Animations.ON_FOCUS);
    }

    /**
     * Ends the focus animations, also those that persist.
     */
    public void onUnFocus() {
        node.getPoi().animations.stop(Animations.ON_FOCUS);
    }

    public void destroy() {
        node.getPoi().animations.stopAll();
    }

    @Override
    public void update(JNINode node, float[] matrix) {
        POI poi = this.node.getPoi();
        float[] transform = poi.transform != null ? poi.transform.matrix : null;
        if (transform != null) {
            // The matrix arrives as the identity, and only the transform's translation goes in
            // first.
            Matrix.translateM(matrix, 0, transform[12], transform[13], transform[14]);
        }
        // The animations act here, after the translation and before the turn and scale below.
        poi.animations.apply(new MatrixCanvas(matrix));
        if (transform != null) {
            // This is the transform without its translation, which is already in: just the turn
            // and scale, which act on points first.
            float[] linear = transform.clone();
            linear[12] = 0;
            linear[13] = 0;
            linear[14] = 0;
            float[] result = new float[16];
            Matrix.multiplyMM(result, 0, matrix, 0, linear, 0);
            System.arraycopy(result, 0, matrix, 0, 16);
        }
    }
}
