/*
 * Nodes form a tree through addChild and removeFromParent. update walks it from a root downward,
 * passing each node's world matrix and visibility to its children. Taking a node out marks its
 * whole subtree invisible at once, and the next update of a tree holding it works visibility out
 * again. Subclasses change whether a node shows through isShown and where it sits through
 * computeLocalMatrix.
 */
package com.pelvalia.player.scenegraph;

import android.opengl.Matrix;

import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.core.scenegraph.modifiers.PickableModifier;
import com.pelvalia.core.scenegraph.modifiers.SizeModifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the scene graph. On each update its drivers make its local matrix, in array order
 * (each driver's matrix is applied after the ones before it), its modifiers adjust it, and its
 * world matrix is the parent's world matrix times the local one. A node is visible while it is
 * enabled, not hidden and under a visible parent (a scene graph root is visible by itself); the
 * update that finds this changed tells the node through visibilityChanged.
 */
public class JNINode {
    private JNINode parent;
    private final List<JNINode> children = new ArrayList<JNINode>();

    private Driver[] drivers = new Driver[0];
    private Modifier[] modifiers = new Modifier[0];
    private Renderable renderable;
    private String label;

    private boolean enabled = true;
    /**
     * This is false until the first update, so a node that starts out visible gets
     * visibilityChanged(true) then.
     */
    private boolean visible;

    private final float[] localMatrix = new float[16];
    private final float[] worldMatrix = new float[16];

    public JNINode() {
        Matrix.setIdentityM(localMatrix, 0);
        Matrix.setIdentityM(worldMatrix, 0);
    }

    public void setDrivers(Driver[] drivers) {
        this.drivers = drivers;
    }

    public void setModifiers(Modifier[] modifiers) {
        this.modifiers = modifiers;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    /**
     * Drops the renderable's GL state, so it is built again on the next draw.
     */
    public void resetRenderables() {
        if (renderable != null) {
            renderable.reset();
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * As of the last update.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Called on the update that finds the node starting or stopping to be visible. The base does
     * nothing.
     */
    public void visibilityChanged(boolean isVisible) {
    }

    /**
     * Whether the node itself may show; its parent decides the rest.
     */
    protected boolean isShown() {
        return enabled;
    }

    private void setVisible(boolean isVisible) {
        // Only a real change calls visibilityChanged, so a node that stays visible is not told on
        // every frame.
        if (isVisible != visible) {
            visible = isVisible;
            visibilityChanged(isVisible);
        }
    }

    /**
     * A node taken out of the graph is no longer visible, nor is its subtree.
     */
    private void hide() {
        setVisible(false);
        // Iterates a copy so that a visibilityChanged handler may change the children without
        // breaking the loop.
        for (JNINode child : new ArrayList<JNINode>(children)) {
            child.hide();
        }
    }

    public JNINode getParent() {
        return parent;
    }

    public List<JNINode> getChildren() {
        return children;
    }

    /**
     * Puts the node under this one, taking it from its old parent first.
     */
    public void addChild(JNINode child) {
        // Detaching first keeps a node in only one children list. It also hides the subtree until
        // the next update.
        child.removeFromParent();
        child.parent = this;
        children.add(child);
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
            hide();
        }
    }

    /**
     * Releases the node and the subtree still under it.
     */
    public void destroy() {
        // This is a copy because each child's destroy removes it from this list. Children go
        // first, so the subtree is taken apart from the bottom up.
        for (JNINode child : new ArrayList<JNINode>(children)) {
            child.destroy();
        }
        removeFromParent();
        renderable = null;
        drivers = new Driver[0];
        modifiers = new Modifier[0];
    }

    /**
     * The node's width and height in its plane, or null when it has no extent: the size of its
     * SizeModifier on both sides (the renderable's height; touches are given in units of it).
     */
    public float[] getSize() {
        for (Modifier modifier : modifiers) {
            if (modifier instanceof SizeModifier) {
                float size = ((SizeModifier) modifier).getSize();
                // A SizeModifier gives one size, so the extent is square; the first one in the
                // array wins.
                return new float[] {size, size};
            }
        }
        return null;
    }

    public boolean isPickable() {
        for (Modifier modifier : modifiers) {
            if (modifier instanceof PickableModifier) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multiplies the drivers' matrices into local, the first driver's applied first.
     */
    protected void computeLocalMatrix(float[] local) {
        Matrix.setIdentityM(local, 0);
        float[] driverMatrix = new float[16];
        float[] result = new float[16];
        for (Driver driver : drivers) {
            Matrix.setIdentityM(driverMatrix, 0);
            driver.update(this, driverMatrix);
            // Each new driver's matrix goes on the left. Example: drivers [translate, rotate] give
            // rotate × translate, so a point is moved first and then turned.
            Matrix.multiplyMM(result, 0, driverMatrix, 0, local, 0);
            System.arraycopy(result, 0, local, 0, 16);
        }
    }

    /**
     * Runs the drivers and modifiers, works out the world matrices of the node and its subtree and
     * their visibility.
     */
    public void update(float[] parentWorld, boolean parentVisible) {
        setVisible(parentVisible && isShown());
        // Modifiers may change the base, and cloning keeps the parent's world matrix unchanged for
        // its other children.
        float[] base = parentWorld.clone();
        computeLocalMatrix(localMatrix);
        for (Modifier modifier : modifiers) {
            modifier.apply(localMatrix, base);
        }
        // world = base × local, so the local matrix acts on points first.
        Matrix.multiplyMM(worldMatrix, 0, base, 0, localMatrix, 0);
        for (JNINode child : new ArrayList<JNINode>(children)) {
            // Children get this node's visibility, so hiding one node hides everything under it.
            child.update(worldMatrix, visible);
        }
    }

    public float[] getLocalMatrix() {
        // This is the live array, rewritten on each update; copy it to keep a value.
        return localMatrix;
    }

    public float[] getWorldMatrix() {
        return worldMatrix;
    }

    @Override
    public String toString() {
        return label != null ? label : super.toString();
    }
}
