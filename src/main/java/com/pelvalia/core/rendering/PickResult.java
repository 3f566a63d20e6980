/*
 * A plain holder that SceneGraph.pick fills in; for a node 2 units high, a hit 1 unit right of its
 * centre gives touchX 0.5.
 */
package com.pelvalia.core.rendering;

import com.pelvalia.player.scenegraph.JNINode;

/**
 * The node a touch hit, and where the touch met the node's plane. touchX and touchY are in units
 * of the node's height, with (0, 0) at its centre and touchY growing upwards.
 */
public class PickResult {
    public JNINode node;

    public float touchX;

    public float touchY;

    public PickResult(JNINode node, float touchX, float touchY) {
        this.node = node;
        this.touchX = touchX;
        this.touchY = touchY;
    }
}
