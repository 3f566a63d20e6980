/*
 * Builds animations from JSON through AnimationParser and checks how interpolate() and apply()
 * turn elapsed time into a value, and how each type's configure() derives from, to and transform
 * from an old and a new POI. Matrix results are read from column-major 4x4 arrays.
 */
package com.pelvalia.core.anim;

import static org.junit.Assert.*;

import android.opengl.Matrix;

import com.pelvalia.data.POI;
import com.pelvalia.player.scenegraph.drivers.LegacyPOIDriverTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Interpolation, clamping, repeat and persist of Animation, and the three configure()s. */
@RunWith(RobolectricTestRunner.class)
public class AnimationRulesTest {

    static Animation parse(String json) throws Exception {
        // Lets the tests write JSON with single quotes; every single quote becomes a double quote.
        return AnimationParser.parseAnimation(new JSONObject(json.replace('\'', '"')));
    }

    /** x offset the animation gives a canvas, as started elapsed ms ago. */
    static float appliedX(Animation a, long elapsed) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        a.start();
        // start() stamps the current time, so overwriting startTime right after it makes the
        // animation look as if it began elapsed ms ago.
        a.startTime = System.currentTimeMillis() - elapsed;
        a.apply(new MatrixCanvas(m));
        // m[12] is the x translation of the column-major matrix.
        return m[12];
    }

    @Test
    public void interpolationIsClampedToTheLength() throws Exception {
        Animation a = parse("{'type':'translate','from':0,'to':10,'axis':{'x':1,'y':0,'z':0},'length':1000}");
        a.start();
        // Before the start the value is from, 0; at 500 of 1000 ms it is halfway, 5; past the
        // length it stops at to, 10, and the animation stops running.
        assertEquals(0f, a.interpolate(-50), 0f);
        assertEquals(5f, a.interpolate(500), 1e-5f);
        assertTrue(a.isRunning());
        assertEquals(10f, a.interpolate(2500), 0f);
        assertFalse(a.isRunning());

        // With no from the value starts at 0, so halfway through, 0.5 squared times 10 gives 2.5.
        Animation accelerate = parse("{'type':'translate','to':10,'length':1000,'interpolation':'accelerate'}");
        assertEquals(2.5f, accelerate.interpolate(500), 1e-4f); // t squared
    }

    @Test
    public void repeatWrapsAndPersistHoldsTheEnd() throws Exception {
        String move = "'type':'translate','axis':{'x':1,'y':0,'z':0},'to':4,'length':1000";
        Animation repeat = parse("{" + move + ",'repeat':true}");
        // 2500 ms into a repeating 1000 ms run wraps round to 500 ms, so x is half of 4.
        assertEquals(2f, appliedX(repeat, 2500), 1e-2f);
        assertTrue(repeat.isRunning());

        Animation persist = parse("{" + move + ",'persist':true}");
        appliedX(persist, 1500);
        // After running past its end and a reset, a persisting animation still applies its end
        // value, 4.
        persist.reset();
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        persist.apply(new MatrixCanvas(m));
        assertEquals(4f, m[12], 0f);

        Animation delayed = parse("{" + move + ",'from':1,'delay':5000}");
        assertEquals(1f, appliedX(delayed, 0), 0f); // held at from until the delay is over
    }

    @Test(expected = JSONException.class)
    public void unknownTypeIsAParseError() throws Exception {
        parse("{'type':'spin','length':100}");
    }

    @Test
    public void rotateTakesTheShortWay() throws Exception {
        Animation rotate = parse("{'type':'rotate','length':100}");
        // Old angle 10, new angle 350: the way between them is 20 degrees rather than 340, so from
        // is 20 and to is 0; configure also turns persist on.
        rotate.configure(poi("'rotate':{'angle':10}"), poi("'rotate':{'angle':350}"));
        assertEquals(20f, rotate.from, 0f);
        assertEquals(0f, rotate.to, 0f);
        assertTrue(rotate.persist);
    }

    @Test
    public void scaleIsUniformOrPerAxis() throws Exception {
        Animation uniform = parse("{'type':'scale','length':100}");
        // Uniform: the old scale 3 over the new 1.5 gives from 2.
        uniform.configure(poi("'scale':3"), poi("'scale':1.5"));
        assertEquals(2f, uniform.from, 0f);

        Animation axes = parse("{'type':'scale','length':100}");
        axes.configure(poi("'scale':{'x':2,'y':1,'z':1}"), poi("'scale':{'x':1,'y':4,'z':1}"));
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        axes.applyTransform(new MatrixCanvas(m), 0); // at the start: old / new per axis
        // Per axis at the start: x is 2/1, y is 1/4 and z is 1/1, on the diagonal at m[0], m[5]
        // and m[10].
        assertEquals(2f, m[0], 1e-6f);
        assertEquals(0.25f, m[5], 1e-6f);
        assertEquals(1f, m[10], 1e-6f);
    }

    @Test
    public void translateAddsTheGeoDisplacement() throws Exception {
        Animation move = parse("{'type':'translate','length':100}");
        POI from = LegacyPOIDriverTest.poi("{'id':'a','anchor':{'geolocation':{'lat':52,'lon':4,'alt':0}}}");
        POI to = LegacyPOIDriverTest.poi("{'id':'a','anchor':{'geolocation':{'lat':52.001,'lon':4,'alt':10}},"
                + "'transform':{'translate':{'x':1,'y':0,'z':0}}}");
        move.configure(from, to);
        // from is -1, and the displacement itself is held in transform.
        assertEquals(-1f, move.from, 0f);
        assertEquals(1f, move.transform.x, 0.01f); // transform offset; no eastward move
        assertEquals(111.3f, move.transform.y, 0.5f); // 0.001 degrees north
        assertEquals(to.altitude - from.altitude, move.transform.z, 0f);
    }

    static POI poi(String transform) throws Exception {
        // Wraps a transform fragment in a POI with id 'a' and a poi anchor, so two calls differ
        // only in their transform.
        return LegacyPOIDriverTest.poi("{'id':'a','anchor':{'poi':'p'},'transform':{" + transform + "}}");
    }
}
