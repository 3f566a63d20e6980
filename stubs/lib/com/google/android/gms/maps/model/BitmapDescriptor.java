/*
 * Stand-in for the Maps library's BitmapDescriptor (com.google.android.gms.maps.model), which no registry here serves.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image. Only the default marker exists here, so the image is its hue.
 */
public final class BitmapDescriptor {
    /**
     * The Maps library's BitmapDescriptor is opaque and exposes no hue.
     */
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Hue of the marker, in degrees on the 0-360 colour wheel. */
    public float getHue() {
        return hue;
    }
}
