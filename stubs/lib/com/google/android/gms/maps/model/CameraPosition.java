/*
 * Stand-in for the Maps library's CameraPosition (com.google.android.gms.maps.model), which no registry here serves.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks: the point in the middle of the view and the zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Carries no tilt or bearing, unlike the Maps library's class.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
