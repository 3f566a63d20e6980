/*
 * Holds a node's content size, 1 by default, and a resizable flag, true by default; apply is not
 * overridden.
 */
package com.pelvalia.core.scenegraph.modifiers;

/**
 * The size of a node's content (the height of its renderable). A resizable node may be grown by
 * the renderer with distance so it stays readable.
 */
public class SizeModifier extends Modifier {
    private float size = 1f;
    private boolean resizable = true;

    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
