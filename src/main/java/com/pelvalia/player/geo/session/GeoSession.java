/*
 * Extends LayerSession with one per-POI step: as each POI is parsed, its distance is updated from
 * SensorHelper's last known location.
 */
package com.pelvalia.player.geo.session;

import android.location.Location;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.session.LayerSession;
import com.pelvalia.util.location.SensorHelper;

/**
 * The session of a layer of geolocated POIs: each POI it reads gets its distance from the last
 * known location.
 */
public class GeoSession extends LayerSession {

    public GeoSession(Layer20 layer) {
        super(layer);
    }

    @Override
    protected void onPoiParsed(POI poi) {
        Location location = SensorHelper.getLastLocation();
        // Without a known location, the POI keeps whatever distance it had.
        if (location != null) {
            poi.updateDistance(location);
        }
    }
}
