/*
 * Stand-in for the Maps library's Projection (com.google.android.gms.maps), which no registry here serves.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Turns points on the earth into pixels of the map view and back, for the camera the map had when it was asked
 * (Web Mercator: the world is a square of 256 dp at zoom 0 and doubles with each zoom level).
 */
public final class Projection {
    private final double centreX;
    private final double centreY;
    private final double scale;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.centreX = worldX(target.longitude);
        this.centreY = worldY(target.latitude);
        this.scale = 256.0 * density * Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
    }

    /** x of the longitude on a world of size 1 */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y of the latitude on a world of size 1, 0 at the north edge */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))), x * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centreX) * scale + width / 2.0),
                (int) Math.round((worldY(location.latitude) - centreY) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centreX + (point.x - width / 2.0) / scale, centreY + (point.y - height / 2.0) / scale);
    }
}
