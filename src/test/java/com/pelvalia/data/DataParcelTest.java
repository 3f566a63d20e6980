/*
 * Writes each parcelable into a Parcel and reads it back, checking that POIs, anchors, filters,
 * reference images and layers keep their fields, and that a layer's filter takes values from a URI
 * query.
 */
package com.pelvalia.data;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.layer.Layer20;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parcel round trips of the data a layer launch carries, and the layer's filter state. */
@RunWith(RobolectricTestRunner.class)
public class DataParcelTest {

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip(T in) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(in, 0);
        parcel.writeInt(42); // nothing may be left unread
        parcel.setDataPosition(0);
        // The object's own class loader lets the parcel find the concrete class that was written.
        T out = parcel.readParcelable(in.getClass().getClassLoader());
        // Reading 42 here proves the object's reader consumed exactly the bytes its writer
        // produced.
        assertEquals(42, parcel.readInt());
        // Returns the parcel to the pool; out has already been read from it.
        parcel.recycle();
        return out;
    }

    @Test
    public void geoPoiRoundTrip() throws Exception {
        Layer20 layer = Layer20.fromJson(PoiParserTest.json("{'name':'l'}"));
        // Parsed through the layer with the third argument "collapsed"; the round trip below
        // checks the fields the parse sets, including three flags at once.
        GeoPOI poi = (GeoPOI) PoiParser.parsePoi(layer, PoiParserTest.json("{'id':'a','inFocus':true,"
                + "'anchor':{'geolocation':{'lat':1.5,'lon':2.5}},'transform':{'rotate':{'angle':30}},"
                + "'object':{'url':'u','contentType':'text/html','viewport':{'width':10,'height':20,'interactive':true}},"
                + "'actions':[{'uri':'http://x','label':'X'}]}"), "collapsed");
        GeoPOI out = roundTrip(poi);
        assertEquals("a", out.id);
        // The geolocation's lat and lon come back as mapX and mapY.
        assertEquals(1.5f, out.mapX, 0f);
        assertEquals(2.5f, out.mapY, 0f);
        assertEquals(3, out.altitudeMode);
        assertTrue(out.inFocus && out.collapsedBiw && out.showSmallBiw);
        assertEquals(1.5, ((AnchorGeolocation) out.anchor).getLatitude(), 0);
        assertEquals(30f, out.transform.rotationAngle, 0f);
        assertEquals("u", out.content.url);
        assertTrue(out.content.viewport.interactive);
        assertEquals("X", out.actions[0].label);
    }

    @Test
    public void anchorsAndFilterRoundTrip() throws Exception {
        Anchor poiAnchor = Anchor.fromJson(PoiParserTest.json("{'poi':'p'}"));
        // Anchors are compared with equals after the trip, so each kind must write everything that
        // equals looks at.
        assertEquals(poiAnchor, roundTrip(poiAnchor));
        Anchor imageAnchor = Anchor.fromJson(PoiParserTest.json("{'referenceImage':'r'}"));
        assertEquals(imageAnchor, roundTrip(imageAnchor));
        Filter filter = new Filter("radius");
        filter.params = new JSONObject("{\"max\":5}");
        Filter out = roundTrip(filter);
        assertEquals("radius", out.type);
        assertEquals(5, out.params.getInt("max"));
        // A filter with no params comes back with null params rather than an object.
        assertNull(roundTrip(Filter.GEO_FILTER).params);
    }

    @Test
    public void referenceImageRoundTripKeepsSizeAndLinks() throws Exception {
        ReferenceImage image = ReferenceImage.fromJson(PoiParserTest.json("{'key':'k','featuresUrl':'f',"
                + "'width':2,'height':3,'links':[{'to':'o','transform':{'scale':2}}]}"));
        ReferenceImage out = roundTrip(image);
        assertEquals(image, out);
        assertEquals("o", out.links.get(0).target);
        // A single scale of 2 reads back in the per-axis array, here at index 1.
        assertEquals(2f, out.links.get(0).transform.scale[1], 0f);
    }

    @Test
    public void layerRoundTripAndFilterValuesFromUri() throws Exception {
        Layer20 layer = Layer20.fromJson(PoiParserTest.json("{'name':'n','title':'T','params':['lat'],"
                + "'contexts':[{'name':'c1'}],'geoAction':true,'filters':[{'type':'radius'},"
                + "{'type':'checkbox','name':'kind'}],'filterValues':{'radius':'100'},"
                + "'actions':[{'uri':'http://x/o','contentType':'text/html'}]}"));
        assertEquals("n", layer.getId());
        assertTrue(layer.hasFilters() && layer.hasGeoAction() && !layer.isGeoActionHidden());
        // Only query names that match a filter, here kind, are taken; other is dropped, and the
        // filter counts as changed.
        layer.getFilter().applyUri(Uri.parse("http://h/n?kind=museum&other=1"));
        assertEquals("museum", layer.getFilterValues().get("kind"));
        assertFalse(layer.getFilterValues().containsKey("other"));
        assertTrue(layer.getFilter().isChanged());
        // The trip keeps the changed flag and the filter values set both before and after parsing.
        Layer20 out = roundTrip(layer);
        assertEquals("T", out.getTitle());
        assertEquals("[\"lat\"]", out.getJsonParams());
        assertEquals("c1", out.contexts[0].name);
        assertEquals("100", out.getFilterValues().get("radius"));
        assertEquals(2, out.filterOptions.size());
        assertTrue(out.getFilter().isChanged() && out.hasGeoAction());
        // The action's text/html content type still gives LINK after the trip.
        assertEquals(ActionType.LINK, ActionFactory.getActionType(out.getActions().get(0)));
    }
}
