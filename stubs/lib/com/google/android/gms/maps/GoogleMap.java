/*
 * Stand-in for the Maps library's GoogleMap (com.google.android.gms.maps), which no registry here serves.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map shown by a SupportMapFragment: the markers it holds, its camera and its click listeners. Its view draws
 * each marker as a dot in the marker's hue; a tap on the view hits the topmost marker within reach of the tap, or
 * else the map at the tapped point.
 */
public class GoogleMap {
    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;
    /** Radius of a drawn marker, in dp; a tap this close to a marker hits it. */
    private static final float MARKER_RADIUS = 16.0F;

    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;
    private View view;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click; otherwise the map centres on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap() {
    }

    /**
     * Makes the view the map is drawn in (called by SupportMapFragment for each view it creates).
     */
    View createView(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                // Draws only a plain background and one dot per marker, unlike the Maps library,
                // which draws map tiles and marker pins.
                canvas.drawColor(Color.rgb(229, 227, 223));
                Projection projection = getProjection();
                float density = getResources().getDisplayMetrics().density;
                for (Marker marker : markers) {
                    Point point = projection.toScreenLocation(marker.getPosition());
                    paint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 1.0F, 1.0F}));
                    canvas.drawCircle(point.x, point.y, MARKER_RADIUS * density, paint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only a lifted finger counts, as a tap; there is no panning or zooming by
                // gesture, unlike the Maps library.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
            }
        };
        return view;
    }

    private void tap(Point point) {
        Projection projection = getProjection();
        float reach = MARKER_RADIUS * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point markerPoint = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(markerPoint.x - point.x, markerPoint.y - point.y) <= reach) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    // Only centres on the marker; the Maps library also opens the marker's info
                    // window.
                    target = marker.getPosition();
                    view.invalidate();
                }
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    public Marker addMarker(MarkerOptions options) {
        // A null position is accepted here, unlike the Maps library, which throws
        // IllegalArgumentException.
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * Throws IllegalStateException for bounds while the view has no size yet (it has not been laid out).
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        } else {
            int width = view.getWidth();
            int height = view.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            double west = Projection.worldX(update.bounds.southwest.longitude);
            double east = Projection.worldX(update.bounds.northeast.longitude);
            double north = Projection.worldY(update.bounds.northeast.latitude);
            double south = Projection.worldY(update.bounds.southwest.latitude);
            double tile = 256.0 * view.getResources().getDisplayMetrics().density;
            double scale = Math.min(Math.max(1, width - 2 * update.padding) / ((east - west) * tile),
                    Math.max(1, height - 2 * update.padding) / ((south - north) * tile));
            target = Projection.fromWorld((west + east) / 2.0, (north + south) / 2.0);
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2.0)));
        }
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getResources().getDisplayMetrics().density, view.getWidth(),
                view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; no location layer is drawn and no permission is checked, unlike
        // the Maps library.
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
