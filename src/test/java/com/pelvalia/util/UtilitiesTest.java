/*
 * Tests the library's helpers under Robolectric with native graphics, so rendered bitmaps hold
 * real pixels that can be compared. It covers rendering a layout with texts, formatting distances
 * in both units and the reference time in a fixed zone. It also covers turning a parsed layer and
 * its POIs into SDK objects.
 */
package com.pelvalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiParser;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.sdk.data.Poi;

/**
 * The library's public helpers: a layout rendered with texts, distances, and the SDK's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {

    @After
    public void metric() {
        // GeoUtils.unit is static and one test switches it to US, so it is reset after every test
        // to keep the others formatting in metres.
        GeoUtils.unit = DistanceUnit.METRIC;
    }

    @Test
    public void renderLayoutWithTextDrawsTheTexts() {
        Bitmap plain = ViewBitmaps.renderLayout(RuntimeEnvironment.getApplication(),
                R.layout.layar_view_qrcode_template, 200, 60);
        Bitmap text = ViewBitmaps.renderLayoutWithText(RuntimeEnvironment.getApplication(),
                R.layout.layar_view_qrcode_template, 200, 60,
                Collections.singletonMap(R.id.title, "Web address"));
        assertEquals(200, text.getWidth());
        assertEquals(60, text.getHeight());
        // The two renders differ only by the title text, so unequal pixels show that the text was
        // drawn.
        assertFalse(plain.sameAs(text));
    }

    @Test
    public void distancesInMetricAndUsUnits() {
        // Below 1000 m the result is whole metres; 2345 gives 2.3km with one decimal, and from 10
        // km whole kilometres, as in 12km for 12345.
        assertEquals("950m", GeoUtils.formatDistance(950));
        assertEquals("2.3km", GeoUtils.formatDistance(2345));
        assertEquals("12km", GeoUtils.formatDistance(12345));
        assertEquals("near 950m", GeoUtils.replaceDistance("near %distance%", 950).toString());
        GeoUtils.unit = DistanceUnit.US;
        // 150 m / 0.3048 = 492.1 ft, shown as 492ft; 1000 m is 0.621 mi with two decimals, 10000 m
        // 6.21 mi with one, and 100000 m 62.1 mi with none.
        assertEquals("492ft", GeoUtils.formatDistance(150));
        assertEquals("0.62mi", GeoUtils.formatDistance(1000));
        assertEquals("6.2mi", GeoUtils.formatDistance(10000));
        assertEquals("62mi", GeoUtils.formatDistance(100000));
    }

    @Test
    public void referenceTimeIsTakenInTheLocalZone() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is changed for the whole JVM, so it is put back in finally even when the
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            assertEquals(1249513200000L, GeoUtils.getReferenceTime()); // 2009-08-06 01:00 +02:00, the epoch's local hour
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sdkLayerAndPoiOfALayerAndItsPois() throws Exception {
        Layer20 layer = Layer20.fromJson(new JSONObject("{'name':'walk','title':'City walk','iconUrl':'http://h/i.png'}"));
        assertEquals("City walk", DataConverter.toSdkLayer(layer).getTitle());
        // A null layer converts to null rather than throwing.
        assertNull(DataConverter.toSdkLayer(null));

        POI geo = PoiParser.parsePoi(layer, new JSONObject("{'id':'g','anchor':{'geolocation':{'lat':52.5,'lon':4.5}}}"), null);
        Poi sdkGeo = DataConverter.toSdkPoi(geo);
        assertEquals("g", sdkGeo.getId());
        assertEquals(52.5, sdkGeo.getLocation().getLatitude(), 1e-4);
        // A geolocation anchor gives a location and no reference image key; the referenceImage
        // anchor below gives the reverse.
        assertTrue(sdkGeo.getReferenceImageKey() == null);

        POI page = PoiParser.parsePoi(layer, new JSONObject("{'id':'p','anchor':{'referenceImage':'cover'}}"), null);
        assertEquals("cover", DataConverter.toSdkPoi(page).getReferenceImageKey());
        assertNull(DataConverter.toSdkPoi(page).getLocation());
    }
}
