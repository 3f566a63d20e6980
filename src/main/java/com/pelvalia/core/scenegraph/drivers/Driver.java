package com.pelvalia.core.scenegraph.drivers;

import com.pelvalia.player.scenegraph.JNINode;

/**
 * Sets part of a node's local matrix on each scene graph update.
 */
public abstract class Driver {
    /**
     * Writes this driver's matrix for the node into matrix, which holds the identity on entry
     * (16 floats, column-major as android.opengl.Matrix uses).
     */
    public abstract void update(JNINode node, float[] matrix);
}
