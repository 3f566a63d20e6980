/*
 * Turns two geodetic positions into a fixed translation. Each setter stores its location and
 * recomputes the offset once both locations are known. update only applies the stored offset, so
 * no geodesy runs for each frame.
 */
package com.pelvalia.core.scenegraph.drivers;

import android.location.Location;
import android.opengl.Matrix;

import com.pelvalia.player.scenegraph.JNINode;

/**
 * Places a node at a geolocation seen from the user's location: x is the offset east, y north
 * and z up, in metres. Until both locations are known the node stays at the user's place.
 */
public class GeoDriver extends Driver {
    private double userLatitude;
    private double userLongitude;
    private float userAltitude;
    private boolean hasUser;

    private double targetLatitude;
    private double targetLongitude;
    private float targetAltitude;
    private boolean hasTarget;

    private final float[] offset = new float[3];

    public void setUserLocation(double latitude, double longitude, float altitude) {
        userLatitude = latitude;
        userLongitude = longitude;
        userAltitude = altitude;
        hasUser = true;
        computeOffset();
    }

    public void setTargetLocation(double latitude, double longitude, float altitude) {
        targetLatitude = latitude;
        targetLongitude = longitude;
        targetAltitude = altitude;
        hasTarget = true;
        computeOffset();
    }

    private void computeOffset() {
        if (!hasUser || !hasTarget) {
            return;
        }
        // Distance and bearing (degrees clockwise from north), as GeoPOI.updateDistance takes
        // them: 100 m at bearing 90 gives x = 100, y = 0.
        float[] results = new float[2];
        // results[0] is the distance in metres and results[1] the initial bearing in degrees, from
        // -180 to 180; a bearing of -90 gives a negative x, which is west.
        Location.distanceBetween(userLatitude, userLongitude, targetLatitude, targetLongitude, results);
        float bearing = (float) (results[1] / 180.0 * Math.PI);
        offset[0] = results[0] * (float) Math.sin(bearing);
        offset[1] = results[0] * (float) Math.cos(bearing);
        // The height is a plain altitude difference and does not come from distanceBetween.
        offset[2] = targetAltitude - userAltitude;
    }

    @Override
    public void update(JNINode node, float[] matrix) {
        Matrix.translateM(matrix, 0, offset[0], offset[1], offset[2]);
    }
}
