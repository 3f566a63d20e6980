/*
 * Drives POI animations through a PoiNode in a SceneGraph and reads the node's world matrix. In
 * that matrix, index 12 is the x translation, and indices 0 and 1 are the scale times the cos and
 * sin of the turn about z. POIs come from PoiParser through poi. Each read calls update first, so
 * the LegacyPOIDriver applies the animations at the current wall-clock time. The tests therefore
 * sleep between reads.
 */
package com.pelvalia.player.scenegraph.drivers;

import static org.junit.Assert.*;

import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.core.scenegraph.SceneGraph;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiParser;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.player.scenegraph.PoiNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** POI animations started by a PoiNode's events and applied to its matrix by its LegacyPOIDriver. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPOIDriverTest {
    private final SceneGraph graph = new SceneGraph();
    private final RenderableManager manager = new RenderableManager(RuntimeEnvironment.getApplication(), null, new GenericShaderManager());

    /**
     * Quotes are swapped as in the other fixtures. The layer has only a name, and there is no
     * default biw style.
     */
    public static POI poi(String json) throws Exception {
        return PoiParser.parsePoi(Layer20.fromJson(new JSONObject("{'name':'l'}")), new JSONObject(json.replace('\'', '"')), null);
    }

    private float[] world(PoiNode node) {
        graph.update();
        return node.getWorldMatrix();
    }

    @Test
    public void createClickAndDeleteAnimations() throws Exception {
        POI poi = poi("{'id':'a','anchor':{'poi':'p'},'animations':{"
                + "'onCreate':[{'type':'translate','axis':{'x':2,'y':0,'z':0},'length':300,'persist':true}],"
                + "'onClick':[{'type':'scale','from':1,'to':3,'length':200,'persist':true}],"
                + "'onDelete':[{'type':'rotate','to':90,'length':200}]}}");
        PoiNode node = new PoiNode(poi, manager);
        graph.add(graph.getRoot(), node);
        // No renderable is set yet, so the onCreate translation has not begun.
        assertEquals(0f, world(node)[12], 0f); // the loading renderable starts nothing

        node.setRenderable(manager.createRenderable());
        Thread.sleep(150);
        float x = world(node)[12];
        // At 150 ms into a 300 ms move to x 2, x must lie strictly between 0.3 and 1.9.
        assertTrue("moving: " + x, x > 0.3f && x < 1.9f);
        Thread.sleep(250);
        assertEquals(2f, world(node)[12], 0f); // persists at its end
        assertEquals(1f, world(node)[0], 0f);

        // The click scales from 1 to 3 over 200 ms, and the persisted translation stays at 2.
        node.click();
        Thread.sleep(250);
        assertEquals(3f, world(node)[0], 1e-5f);
        assertEquals(2f, world(node)[12], 0f);

        // Lifecycle state 2 starts the onDelete rotation. The lifecycle reports finished only once
        // that 200 ms animation has run.
        poi.lifecycle.setState(2);
        assertFalse(poi.lifecycle.isFinished());
        Thread.sleep(100);
        // A value above 0.5 at index 1 means the node has turned more than 30 degrees about z.
        assertTrue(world(node)[1] > 0.5f); // turning about z
        Thread.sleep(150);
        assertTrue(poi.lifecycle.isFinished());
        assertEquals(0f, world(node)[1], 0f); // a delete rotation that does not persist is over
    }

    @Test
    public void updateAnimationsRunFromTheOldVersion() throws Exception {
        String update = "'animations':{'onUpdate':[{'type':'rotate','length':1000},{'type':'scale','length':1000},"
                + "{'type':'translate','length':1000}]}";
        // The old version turns 350 degrees, the same turn as -10, which gives sin(-10°) at index
        // 1.
        POI old = poi("{'id':'a','anchor':{'poi':'p'},'transform':{'rotate':{'angle':350}}," + update + "}");
        POI poi = poi("{'id':'a','anchor':{'poi':'p'},'transform':{'translate':{'x':4,'y':0,'z':0},"
                + "'rotate':{'angle':10},'scale':2}," + update + "}");
        PoiNode node = new PoiNode(old, manager);
        graph.add(graph.getRoot(), node);
        float[] before = world(node).clone();
        assertEquals(Math.sin(Math.toRadians(-10)), before[1], 1e-5);

        // The onUpdate animations give no from or to, so each one runs from the old transform to
        // the new one over 1000 ms, and the node starts where the old version stood.
        assertTrue(node.updatePoi(poi, false));
        float[] start = world(node);
        assertEquals(0f, start[12], 0.15f); // still where the old version was
        assertEquals(before[0], start[0], 0.05f);
        assertEquals(before[1], start[1], 0.05f);

        Thread.sleep(1050);
        float[] end = world(node);
        // After 1050 ms the new transform holds: x is 4, and indices 0 and 1 are 2·cos 10° and
        // 2·sin 10° for scale 2 and angle 10.
        assertEquals(4f, end[12], 1e-5f);
        assertEquals(2 * Math.cos(Math.toRadians(10)), end[0], 1e-5);
        assertEquals(2 * Math.sin(Math.toRadians(10)), end[1], 1e-5);
    }
}
