/*
 * Wraps the native detachment with the Java-side steps it depends on, and tears detached content
 * down again.
 */
package com.pelvalia.core.scenegraph;

import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.NamedNode;
import com.pelvalia.player.ui.ArView;

import java.util.ArrayList;

/**
 * Detaches tracked content from its targets, so it stays on screen without tracking, and empties
 * the detach node again.
 */
public class SceneGraphUtils {
    /**
     * The engine's detachment: per reference node, in order, a helper node held where the node was
     * seen, with an image node and a backdrop node, taking over the node's children; all under the
     * graph's detach node, which a fit driver brings into view over the duration (microseconds).
     */
    private static native DetachmentResult nativeDetach(SceneGraph graph, int duration, NamedNode[] nodes);

    public static DetachmentResult detach(ArView view, int duration, NamedNode... nodes) {
        SceneGraph sceneGraph = view.getSceneGraph();
        // The reference nodes' world matrices are the poses the content is detached at.
        sceneGraph.update();

        // duration is passed through unchanged, in microseconds.
        DetachmentResult result = nativeDetach(sceneGraph, duration, nodes);
        // The native result is then bound to the same reference nodes that were passed in, in the
        // same order.
        result.bindReferenceNodes(nodes);
        return result;
    }

    /**
     * Destroys what hangs under the detach node.
     */
    public static void clearDetachNode(ArView view) {
        JNINode detachNode = view.getSceneGraph().getDetachNode();
        // The children are copied first, since destroying a child may change the detach node's
        // child list during the loop.
        for (JNINode child : new ArrayList<JNINode>(detachNode.getChildren())) {
            child.destroy();
        }
    }
}
