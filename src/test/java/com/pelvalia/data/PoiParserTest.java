/*
 * Exercises PoiParser.parsePoi and the standalone fromJson readers of Anchor, Transform, Material
 * and ReferenceImage on small JSON fixtures. Each test builds its input through json, which swaps
 * quotes, and through parse, which reads a Layer20 from the layer text and passes it to parsePoi
 * together with the POI object and a default biw style. The assertions then read the public fields
 * of the resulting POI or value object. Robolectric supplies the Android runtime, which the geo
 * action test needs for its label text.
 */
package com.pelvalia.data;

import static org.junit.Assert.*;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Branches of PoiParser, Anchor, Transform, Material and ReferenceImage parsing. */
@RunWith(RobolectricTestRunner.class)
public class PoiParserTest {

    /**
     * Swapping every single quote for a double quote lets fixtures be written without escapes, so
     * no fixture value can contain an apostrophe.
     */
    static JSONObject json(String s) throws JSONException {
        return new JSONObject(s.replace('\'', '"'));
    }

    /**
     * The third argument is the default biw style, and null means there is no default.
     */
    static POI parse(String layer, String poi, String biw) throws JSONException {
        return PoiParser.parsePoi(Layer20.fromJson(json(layer)), json(poi), biw);
    }

    @Test
    public void geoPoiTakesCoordinatesObjectAndAltitude() throws Exception {
        // The top-level alt is 5 and the geolocation's alt is 7. The imageURL ' null ', padded
        // with spaces, must come back as no image at all.
        POI poi = parse("{'name':'l'}", "{'id':'a','poiId':'b','alt':5,'imageURL':' null ',"
                + "'anchor':{'geolocation':{'lat':52.5,'lon':4.5,'alt':7}},'text':{'title':'T'},"
                + "'object':{'url':'http://x/m','contentType':'text/html','viewport':"
                + "{'width':300,'height':200,'scalable':true,'scrollable':true},"
                + "'override':{'materials':[{'materialId':'m','opacity':0.5}]}}}", null);
        GeoPOI geo = (GeoPOI) poi;
        assertEquals("a", poi.id);
        // Latitude 52.5 lands in mapX and longitude 4.5 lands in mapY.
        assertEquals(52.5f, geo.mapX, 0f);
        assertEquals(4.5f, geo.mapY, 0f);
        assertEquals(7f, poi.altitude, 0f); // the geolocation's alt wins over the top-level one
        assertNull(poi.imageUrl);
        // The fixture gives no size, so the content size is 1.
        assertEquals(1f, poi.content.size, 0f);
        assertEquals(300, poi.content.viewport.width);
        // scalable sets zoomEnabled and scrollable sets scrollbarsEnabled.
        assertTrue(poi.content.viewport.zoomEnabled && poi.content.viewport.scrollbarsEnabled);
        // An override material whose opacity is 0.5, below 1, turns blending on.
        assertEquals(Boolean.TRUE, poi.content.materials.materials.get(0).useBlending);
        // A hotspot without actions yields an empty array, not null.
        assertEquals(0, poi.actions.length);
    }

    @Test
    public void actionsDropThoseWithoutUri() throws Exception {
        // With no 'id', the POI id is taken from 'poiId'. The first action has no uri and is
        // dropped, which leaves one action.
        POI poi = parse("{'name':'l'}", "{'poiId':'b','anchor':{'referenceImage':'img'},'actions':"
                + "[{'label':'none'},{'uri':'http://x/p','label':'Page','contentType':'text/html','params':['lat']}]}", null);
        assertEquals("b", poi.id);
        assertFalse(poi instanceof GeoPOI);
        assertEquals("img", ((AnchorReferenceImage) poi.anchor).getReferenceImage());
        assertEquals(1, poi.actions.length);
        assertEquals(ActionType.LINK, ActionFactory.getActionType(poi.actions[0]));
        // The params list is kept as its JSON array text.
        assertEquals("[\"lat\"]", poi.actions[0].params);
    }

    @Test
    public void geoActionAppendedLastUnlessHidden() throws Exception {
        // The Directions label is read through the app context, so the context must be set before
        // parsing.
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        String poi = "{'id':'a','anchor':{'geolocation':{'lat':1,'lon':2}},'actions':[{'uri':'http://x'}]}";
        POI shown = parse("{'name':'l','geoAction':true}", poi, null);
        // The geo action is appended after the hotspot's own action, at index 1, and carries lat 1
        // and lon 2 printed as floats.
        assertEquals("geo:0,0?q=1.0,2.0", shown.actions[1].url);
        assertEquals("Directions", shown.actions[1].label);
        // With geoActionHidden set, the list holds only the hotspot's own action.
        assertEquals(1, parse("{'name':'l','geoAction':true,'geoActionHidden':true}", poi, null).actions.length);
    }

    @Test
    public void halfReadHotspotGivesNull() throws Exception {
        // A text block with only a footnote, or an animation with only a type, makes parsePoi
        // return null rather than throw.
        assertNull(parse("{'name':'l'}", "{'id':'a','anchor':{'geolocation':{'lat':1,'lon':2}},'text':{'footnote':'f'}}", null));
        assertNull(parse("{'name':'l'}", "{'id':'a','anchor':{'poi':'p'},'animations':{'onCreate':[{'type':'scale'}]}}", null));
    }

    @Test(expected = JSONException.class)
    public void anchorWithoutKnownKeyIsMalformed() throws Exception {
        // An anchor object with none of the known keys throws instead of returning null.
        parse("{'name':'l'}", "{'id':'a','anchor':{'other':1}}", null);
    }

    @Test
    public void biwStylePrecedence() throws Exception {
        String anchor = "'anchor':{'poi':'p'}";
        // The POI's own style beats the default passed in, and with no own style the default
        // applies.
        assertFalse(parse("{'name':'l'}", "{'id':'a','biwStyle':'classic'," + anchor + "}", "collapsed").collapsedBiw);
        assertTrue(parse("{'name':'l'}", "{'id':'a'," + anchor + "}", "collapsed").collapsedBiw);
        // an unknown own style still skips the default
        assertFalse(parse("{'name':'l'}", "{'id':'a','biwStyle':'odd'," + anchor + "}", "collapsed").collapsedBiw);
    }

    @Test
    public void anchorPrecedenceAndUserLocation() throws Exception {
        // When both poi and referenceImage are present, the poi key wins.
        assertTrue(Anchor.fromJson(json("{'poi':'p','referenceImage':'r'}")) instanceof AnchorPoi);
        // The plain string 'user', in place of a coordinate object, marks the user's own location,
        // and that location has no altitude.
        AnchorGeolocation user = (AnchorGeolocation) Anchor.fromJson(json("{'geolocation':'user'}"));
        assertTrue(user.isUserLocation());
        assertFalse(user.hasAltitude());
    }

    @Test
    public void transformScaleAxisAndMatrix() throws Exception {
        // A bare number scales all three axes. The axis (0,3,4) has length 5 and is normalised to
        // (0,0.6,0.8).
        Transform t = Transform.fromJson(json("{'scale':2,'rotate':{'angle':90,'axis':{'x':0,'y':3,'z':4}}}"));
        assertArrayEquals(new float[] {2, 2, 2}, t.scale, 0f);
        assertArrayEquals(new float[] {0, 0.6f, 0.8f}, t.rotationAxis, 1e-6f);
        assertFalse(t.hasMatrix);
        // An object scale fills its missing axes with 1, so {x:3} gives (3,1,1). The translate x
        // value goes into matrix index 12.
        Transform s = Transform.fromJson(json("{'scale':{'x':3},'translate':{'x':1,'y':2,'z':3}}"));
        assertArrayEquals(new float[] {3, 1, 1}, s.scale, 0f);
        assertEquals(1f, s.matrix[12], 0f); // translation column
        Transform partial = Transform.fromJson(json("{'rotate':{'angle':90,'axis':{'y':1}},'translate':{'x':1,'y':2}}"));
        assertArrayEquals(new float[] {0, 1, 0}, partial.rotationAxis, 0f); // missing components are 0
        // The translate has no z, which leaves index 14 at 0.
        assertEquals(0f, partial.matrix[14], 0f);
        // The values 0 to 15 are given row by row and stored column by column, so stored index 1
        // holds input value 4.
        StringBuilder m = new StringBuilder("{'matrix':[");
        for (int i = 0; i < 16; i++) m.append(i == 0 ? "" : ",").append(i);
        Transform r = Transform.fromJson(json(m + "]}"));
        assertTrue(r.hasMatrix);
        assertEquals(4f, r.matrix[1], 0f); // transposed
    }

    @Test(expected = JSONException.class)
    public void matrixOfWrongSizeThrows() throws Exception {
        // Only a 16-element matrix is accepted.
        Transform.fromJson(json("{'matrix':[1,2,3]}"));
    }

    @Test
    public void materialBlendingFromColorAlpha() throws Exception {
        // The first two hex digits are the alpha. Alphas 00 and 80 are below FF and switch
        // blending on, while an opaque FF leaves useBlending unset.
        assertEquals(Boolean.TRUE, Material.fromJson(json("{'diffuseColor':'#00FF0000'}")).useBlending);
        assertEquals(Boolean.TRUE, Material.fromJson(json("{'diffuseColor':'#80FF0000'}")).useBlending);
        assertNull(Material.fromJson(json("{'diffuseColor':'#FFFF0000'}")).useBlending);
        // An explicit useBlending of false wins over an opacity of 0.1.
        assertEquals(Boolean.FALSE, Material.fromJson(json("{'useBlending':false,'opacity':0.1}")).useBlending);
    }

    @Test
    public void referenceImageSizeNeedsBothDimensions() throws Exception {
        // A width alone does not count as a size; both width and height are needed.
        assertFalse(ReferenceImage.fromJson(json("{'key':'k','width':2}")).hasSize);
        ReferenceImage image = ReferenceImage.fromJson(json("{'key':'k','width':2,'height':3,"
                + "'links':[{'to':'o','transform':{'scale':2}}]}"));
        assertTrue(image.hasSize && image.hasLinks);
        assertEquals("o", image.links.get(0).target);
    }
}
