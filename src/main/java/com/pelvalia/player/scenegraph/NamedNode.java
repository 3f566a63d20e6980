/*
 * A tracked target's data comes in through setPose, setSize and setHidden. computeLocalMatrix puts
 * the pose in front of the drivers, and isShown adds the hidden flag to the enabled check.
 */
package com.pelvalia.player.scenegraph;

import android.opengl.Matrix;

/**
 * The node of a tracked target (a reference image or a QR code), known by its key. It stays
 * disabled until its target is seen; its pose is the target's model-view matrix and its size the
 * target's size. A hidden node has nothing to show for its target and counts as lost.
 */
public class NamedNode extends JNINode {
    private final String key;
    private final String imageUrl;

    private boolean hidden;
    private float[] size;
    private float[] pose;
    private float alpha = 1f;

    public NamedNode(String key, String imageUrl) {
        this.key = key;
        this.imageUrl = imageUrl;
        setEnabled(false);
    }

    public String getKey() {
        return key;
    }

    public boolean isLost() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    protected boolean isShown() {
        return super.isShown() && !hidden;
    }

    public void setSize(float[] size) {
        // Cloned, so the caller may reuse its array. Null falls back to the SizeModifier's size.
        this.size = size == null ? null : size.clone();
    }

    @Override
    public float[] getSize() {
        return size != null ? size : super.getSize();
    }

    public void setPose(float[] pose) {
        // Cloned like the size, so later writes to the caller's array don't move the node.
        this.pose = pose == null ? null : pose.clone();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * The drivers' matrix placed at the target's pose.
     */
    @Override
    protected void computeLocalMatrix(float[] local) {
        super.computeLocalMatrix(local);
        if (pose != null) {
            float[] result = new float[16];
            // This computes pose × drivers: the drivers place the content relative to the target,
            // and the pose then carries it to where the target is seen.
            Matrix.multiplyMM(result, 0, pose, 0, local, 0);
            System.arraycopy(result, 0, local, 0, 16);
        }
    }
}
