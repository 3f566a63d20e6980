/*
 * Holds a native detachment result by handle and exposes its fit driver and node groups, each
 * fetched from the native side on every call. bindReferenceNodes() pairs reference nodes with
 * helper nodes so that getNode() can look them up by key.
 */
package com.pelvalia.core.scenegraph;

import com.pelvalia.core.scenegraph.drivers.AABBFitDriver;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.NamedNode;

import java.util.HashMap;
import java.util.Map;

public class DetachmentResult {
    // JNI fields
    private final long ptr;

    private Map nodesByName = new HashMap();

    private DetachmentResult(long ptr) {
        this.ptr = ptr;
    }
    private native static void delete(long ptr);
    private native static AABBFitDriver getAABBFitDriver(long ptr);
    private native static JNINode[] getBackdropNodes(long ptr);
    private native static JNINode[] getHelperNodes(long ptr);
    private native static JNINode[] getImageNodes(long ptr);

    public AABBFitDriver getFitDriver() {
        return this.getAABBFitDriver(this.ptr);
    }
    /**
     * Returns null for a key never bound, or before bindReferenceNodes() has run.
     */
    public JNINode getNode(String markerId) {
        return (JNINode)this.nodesByName.get(markerId);
    }
    /**
     * Binds the reference nodes to the helper nodes in this result, matching them by position.
     *
     * @param referenceNodes the reference nodes to match the current result to.
     */
    void bindReferenceNodes(NamedNode... referenceNodes) {
        // The map is cleared first, so a count mismatch below leaves it empty.
        nodesByName.clear();

        JNINode[] nodes = helperNodes();
        if(nodes.length != referenceNodes.length)
            throw new IllegalArgumentException("Mismatch in number of given reference image nodes");

        // Pairing is by index: references [A, B] and helpers [h0, h1] give A→h0 and B→h1; a
        // repeated key keeps the later node.
        for(int i = 0; i < referenceNodes.length; i++) {
            NamedNode refNode = referenceNodes[i];
            nodesByName.put(refNode.getKey(), nodes[i]);
        }
    }
    public JNINode[] helperNodes() {
        return this.getHelperNodes(this.ptr);
    }
    public JNINode[] backdropNodes() {
        return this.getBackdropNodes(this.ptr);
    }
    public JNINode[] imageNodes() {
        return this.getImageNodes(this.ptr);
    }
    protected void finalize() {
        this.delete(this.ptr);
    }
}
