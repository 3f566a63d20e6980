/*
 * Owns three JNINode roots and the camera values used for picking. update pushes an identity
 * matrix into the root and the overlay root, so every node's world matrix is current. pick calls
 * update and builds a view-space ray for the touched pixel from the field of view, zoom and
 * aspect. It then walks the root's subtree depth first, testing each node's rectangle against the
 * ray in the node's own space. pick never searches the overlay root.
 */
package com.pelvalia.core.scenegraph;

import android.opengl.Matrix;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.player.scenegraph.JNINode;

import java.util.List;

/**
 * The nodes an AR view shows. The root is the viewer's frame (the camera at the origin looking
 * down -z, y up); the overlay root holds screen elements in pixels; detached content hangs under
 * the detach node. update() runs the drivers and works out the world matrices; pick finds the
 * node under a point of the view through the view's perspective.
 */
public class SceneGraph {
    /** Vertical field of view of the camera, in degrees. */
    private static final float FIELD_OF_VIEW = 70f;

    private final JNINode root = new JNINode();
    private final JNINode overlayRoot = new JNINode();
    private final JNINode detachNode = new JNINode();

    private float near = 0.04f;
    private float far = 20f;
    private float zoom = 1f;

    public SceneGraph() {
        root.setLabel("root");
        overlayRoot.setLabel("overlay");
        detachNode.setLabel("detach");
        // The detach node sits under the root, so detached content takes part in update and pick
        // just like tracked content.
        root.addChild(detachNode);
    }

    public JNINode getRoot() {
        return root;
    }

    public JNINode getOverlayRoot() {
        return overlayRoot;
    }

    public JNINode getDetachNode() {
        return detachNode;
    }

    public void add(JNINode parent, JNINode child) {
        parent.addChild(child);
    }

    public void remove(JNINode node) {
        node.removeFromParent();
    }

    public void setClipRange(float near, float far) {
        this.near = near;
        this.far = far;
    }

    /**
     * 1 shows the 70-degree view; 0.5 shows the picture at half magnification.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Runs the drivers and modifiers of every node and works out their world matrices.
     */
    public void update() {
        // A fresh identity matrix is the parent matrix of both roots on every call.
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        root.update(identity, true);
        overlayRoot.update(identity, true);
    }

    /**
     * Finds the nearest visible, pickable node under a point of the view (pixels from the top
     * left of a view of the given size) within the clip range. A node covers its size in its own
     * plane (z = 0) about its origin.
     *
     * @return the node and the touch in its plane in units of its height, (0, 0) at its centre
     *         and y up; null when the point hits no node.
     */
    public PickResult pick(float x, float y, int width, int height) {
        update();
        // This is the half-height of the view plane at depth 1: tan(35°) ≈ 0.70 at zoom 1, and ≈
        // 1.40 at zoom 0.5, which widens the view.
        float tan = (float) Math.tan(Math.toRadians(FIELD_OF_VIEW / 2)) / zoom;
        float aspect = (float) width / height;
        // w = 0 makes this a direction, so the inverse below turns it without moving it. The
        // centre pixel gives (0, 0, -1) and the top-left pixel gives (-tan·aspect, tan, -1).
        float[] direction = {(2 * x / width - 1) * tan * aspect, (1 - 2 * y / height) * tan, -1, 0};
        // One-element arrays let the recursion pass the nearest hit and its depth back to this
        // call.
        PickResult[] best = new PickResult[1];
        float[] bestDistance = {Float.MAX_VALUE};
        pick(root, direction, best, bestDistance);
        return best[0];
    }

    private void pick(JNINode node, float[] direction, PickResult[] best, float[] bestDistance) {
        // An invisible node hides its whole subtree from picking, whereas a node that is not
        // pickable or has no size still lets its children be tested.
        if (!node.isVisible()) {
            return;
        }
        float[] size = node.getSize();
        if (node.isPickable() && size != null) {
            float[] inverse = new float[16];
            // A matrix that cannot be inverted, such as one scaled to zero, skips only this node;
            // its children are still tested.
            if (Matrix.invertM(inverse, 0, node.getWorldMatrix(), 0)) {
                float[] origin = new float[4];
                float[] ray = new float[4];
                Matrix.multiplyMV(origin, 0, inverse, 0, new float[] {0, 0, 0, 1}, 0);
                Matrix.multiplyMV(ray, 0, inverse, 0, direction, 0);
                // The ray's length along -z is 1 per unit of t, so t is the depth in the view.
                float t = ray[2] != 0 ? -origin[2] / ray[2] : -1;
                // A ray parallel to the node's plane gives t = -1, which fails the near test; the
                // strict < keeps the first of two hits at the same depth.
                if (t >= near && t <= far && t < bestDistance[0]) {
                    float px = origin[0] + t * ray[0];
                    float py = origin[1] + t * ray[1];
                    if (Math.abs(px) <= size[0] / 2 && Math.abs(py) <= size[1] / 2) {
                        // Both coordinates are divided by the height: on a node 4 wide and 2 high,
                        // a hit at (1, 0.5) gives (0.5, 0.25).
                        best[0] = new PickResult(node, px / size[1], py / size[1]);
                        bestDistance[0] = t;
                    }
                }
            }
        }
        List<JNINode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            pick(children.get(i), direction, best, bestDistance);
        }
    }
}
