/*
 * Stand-in for the native engine's detachment behind the native method nativeDetach of
 * com.pelvalia.core.scenegraph.SceneGraphUtils (the engine's library is not available). A Robolectric
 * shadow: for each reference node it makes a helper node that holds the node's pose at detach time,
 * with an image node and a backdrop node beneath it, and moves the node's children (its POI nodes)
 * under the helper; the helpers hang under a fit node in the scene graph's detach node, driven by an
 * AABBFitDriver that brings the box around the detached images to the middle of the view.
 */
package com.pelvalia.core.scenegraph;

import android.content.res.Resources;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.pelvalia.core.scenegraph.drivers.AABBFitDriver;
import com.pelvalia.core.scenegraph.drivers.ConstantDriver;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.NamedNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

@Implements(value = SceneGraphUtils.class, isInAndroidSdk = false)
public class ShadowSceneGraphUtils {

    @Implementation
    protected static DetachmentResult nativeDetach(SceneGraph graph, int duration, NamedNode[] nodes) {
        AABBFitDriver fitDriver = new AABBFitDriver(duration);
        JNINode fitNode = new JNINode();
        fitNode.setDrivers(new Driver[] {fitDriver});
        graph.add(graph.getDetachNode(), fitNode);

        JNINode[] helperNodes = new JNINode[nodes.length];
        JNINode[] imageNodes = new JNINode[nodes.length];
        JNINode[] backdropNodes = new JNINode[nodes.length];
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < nodes.length; i++) {
            float[] pose = nodes[i].getWorldMatrix();
            ConstantDriver poseDriver = new ConstantDriver();
            poseDriver.setMatrix(pose);
            helperNodes[i] = new JNINode();
            helperNodes[i].setDrivers(new Driver[] {poseDriver});
            graph.add(fitNode, helperNodes[i]);
            backdropNodes[i] = new JNINode();
            graph.add(helperNodes[i], backdropNodes[i]);
            imageNodes[i] = new JNINode();
            graph.add(helperNodes[i], imageNodes[i]);
            for (JNINode child : new ArrayList<JNINode>(nodes[i].getChildren())) {
                graph.add(helperNodes[i], child);
            }

            // the image's corners, in the space of the detach node
            float[] size = nodes[i].getSize() != null ? nodes[i].getSize() : new float[] {1f, 1f};
            float[] corner = new float[4];
            for (int c = 0; c < 4; c++) {
                float[] local = {(c % 2 == 0 ? -0.5f : 0.5f) * size[0], (c < 2 ? -0.5f : 0.5f) * size[1], 0f, 1f};
                Matrix.multiplyMV(corner, 0, pose, 0, local, 0);
                for (int k = 0; k < 3; k++) {
                    min[k] = Math.min(min[k], corner[k]);
                    max[k] = Math.max(max[k], corner[k]);
                }
            }
        }
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        fitDriver.setBounds(min, max, display.widthPixels, display.heightPixels);

        long ptr = ShadowDetachmentResult.register(helperNodes, imageNodes, backdropNodes, fitDriver);
        return ReflectionHelpers.callConstructor(DetachmentResult.class, ClassParameter.from(long.class, ptr));
    }
}
