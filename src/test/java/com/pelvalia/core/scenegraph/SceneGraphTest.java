/*
 * Builds small scene graphs by hand. The tests check the metre offsets GeoDriver derives from
 * coordinates and that a geo-anchored POI becomes pickable only once DisplayHelper has sensor
 * readings. They also check which node pick() returns for a screen point, with which node-relative
 * touch coordinates, and how the enabled and hidden flags reach child visibility through update().
 */
package com.pelvalia.core.scenegraph;

import static org.junit.Assert.*;

import android.hardware.Sensor;
import android.opengl.Matrix;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.core.scenegraph.drivers.ConstantDriver;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.drivers.GeoDriver;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.core.scenegraph.modifiers.PickableModifier;
import com.pelvalia.core.scenegraph.modifiers.SizeModifier;
import com.pelvalia.data.AnchorGeolocation;
import com.pelvalia.data.POI;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.player.scenegraph.GeoAnchorNode;
import com.pelvalia.player.scenegraph.GeoOrientationNode;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.NamedNode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.scenegraph.drivers.LegacyPOIDriverTest;
import com.pelvalia.util.DisplayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Geo offsets, the device orientation, picking and visibility of the scene graph. */
@RunWith(RobolectricTestRunner.class)
public class SceneGraphTest {
    /**
     * A fresh graph for each test, since JUnit makes a new instance for every test method.
     */
    private final SceneGraph graph = new SceneGraph();

    /** A pickable node of the given size at (x, 0, z) under the root. */
    private JNINode plane(float x, float z, float size) {
        // The constant driver places the node, and the size modifier sets its extent, which also
        // scales the touch coordinates that pick() reports.
        JNINode node = new JNINode();
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, 0, z);
        ConstantDriver driver = new ConstantDriver();
        driver.setMatrix(m);
        SizeModifier sizeModifier = new SizeModifier();
        sizeModifier.setSize(size);
        node.setDrivers(new Driver[] {driver});
        node.setModifiers(new Modifier[] {sizeModifier, new PickableModifier()});
        graph.add(graph.getRoot(), node);
        return node;
    }

    @Test
    public void geoOffsetIsEastNorthUpInMetres() {
        GeoDriver driver = new GeoDriver();
        driver.setUserLocation(52, 4, 10);
        driver.setTargetLocation(52, 4.001, 15);
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        // Writes the offset into the translation column m[12..14] as east, north and up.
        driver.update(null, m);
        assertEquals(68.6f, m[12], 0.3f); // 0.001 degrees of longitude at 52 degrees north
        assertEquals(0f, m[13], 0.01f);
        // Up is 15 - 10 = 5, the altitude difference.
        assertEquals(5f, m[14], 0f);
    }

    @Test
    public void geoPoiAheadIsPickedOnceTheSensorsReport() throws Exception {
        // 0.0001 degrees north of the user at 52, 4 is about 11 m ahead, well inside the clip
        // range of 1 to 20000.
        POI poi = LegacyPOIDriverTest.poi("{'id':'g','anchor':{'geolocation':{'lat':52.0001,'lon':4}}}");
        DisplayHelper sensor = DisplayHelper.create(RuntimeEnvironment.getApplication());
        GeoOrientationNode orientation = new GeoOrientationNode(sensor);
        GeoAnchorNode anchor = new GeoAnchorNode((AnchorGeolocation) poi.anchor);
        anchor.update(52, 4, 0);
        PoiNode node = new PoiNode(poi, new RenderableManager(RuntimeEnvironment.getApplication(), null, new GenericShaderManager()));
        // Chain under the root: the orientation node fed by the sensor, then the geo anchor, then
        // the POI.
        graph.add(graph.getRoot(), orientation);
        graph.add(orientation, anchor);
        graph.add(anchor, node);
        graph.setClipRange(1f, 20000f);

        assertNull(graph.pick(500, 500, 1000, 1000)); // lying flat, the camera sees the ground

        // Upright, the back camera facing north: gravity along y, the field north (-z) and down.
        sense(sensor, Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
        sense(sensor, Sensor.TYPE_MAGNETIC_FIELD, 0, -40, -20);
        PickResult result = graph.pick(500, 500, 1000, 1000);
        assertSame(node, result.node);
        // touchX 0: the ray through the screen centre meets the POI at its horizontal middle.
        assertEquals(0f, result.touchX, 1e-3f);
    }

    private static void sense(DisplayHelper sensor, int type, float... values) {
        // Feeds the event straight to onSensorChanged, so no sensor is registered, and the tracker
        // computes a matrix as soon as both types have reported.
        sensor.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build());
    }

    @Test
    public void pickTakesTheNearestVisiblePickableNode() {
        JNINode far = plane(0, -5, 2);
        JNINode near = plane(0.3f, -3, 1);

        // The ray through the screen centre passes both nodes, and the nearer one, at depth 3,
        // wins.
        PickResult result = graph.pick(500, 500, 1000, 1000);
        assertSame(near, result.node);
        // touchX is the hit's offset from the node centre divided by its size: (0 - 0.3) / 1 =
        // -0.3.
        assertEquals(-0.3f, result.touchX, 1e-5f);

        near.setEnabled(false);
        // With near disabled it is skipped, and the ray 71.4 pixels above the centre meets far.
        result = graph.pick(500, 428.6f, 1000, 1000);
        assertSame(far, result.node);
        assertEquals(0.25f, result.touchY, 1e-3f); // 0.5 above the centre of a node 2 high
        // Near the right edge the ray passes beside every node.
        assertNull(graph.pick(990, 500, 1000, 1000));

        // near is still disabled, and far, at depth 5, now lies past the far plane at 4.
        graph.setClipRange(0.04f, 4f);
        assertNull(graph.pick(500, 500, 1000, 1000)); // beyond the far clip
    }

    @Test
    public void visibilityFollowsEnabledHiddenAndParent() {
        // changes[0] counts hide events and changes[1] counts show events.
        final int[] changes = new int[2];
        JNINode child = new JNINode() {
            @Override
            public void visibilityChanged(boolean isVisible) {
                changes[isVisible ? 1 : 0]++;
            }
        };
        NamedNode target = new NamedNode("key", null);
        graph.add(graph.getRoot(), target);
        graph.add(target, child);
        // This first update reports nothing to the child: no hide event is counted here, since
        // changes[0] reaches 1 only after the later hide.
        graph.update();
        assertFalse(child.isVisible()); // a target's node waits to be seen

        target.setEnabled(true);
        graph.update();
        assertTrue(child.isVisible());
        assertEquals(1, changes[1]);

        // Hiding the target marks it lost at once, before any update; the child follows on the
        // next update.
        target.setHidden(true);
        assertTrue(target.isLost());
        graph.update();
        assertFalse(child.isVisible());
        assertEquals(1, changes[0]);
    }
}
