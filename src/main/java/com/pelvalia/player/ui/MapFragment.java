/*
 * Map fragment that shows the current layer session's geolocated POIs as markers and passes marker
 * and map taps back to the session. It follows session changes through the sticky
 * LayerChangedEvent on the main bus, and POI and selection updates through listener callbacks. Two
 * lookup tables, POI id to marker and marker id to POI, are kept in step on every change. Camera
 * moves go through runWhenMapReady, which retries every 100 ms until the map exists and accepts
 * the move. Listeners and the bus are registered in onResume and dropped in onPause.
 */
package com.pelvalia.player.ui;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvalia.data.AnchorGeolocation;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.events.LayerChangedEvent;
import com.pelvalia.session.LayerDataListener;
import com.pelvalia.session.LayerListener;
import com.pelvalia.session.LayerSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapFragment extends SupportMapFragment implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, LayerListener, LayerDataListener {
    private static final String logTag;
    /**
     * Null until getMap returns a map; ensureMap fills and configures it once, and CameraMoveTask
     * reads it directly.
     */
    GoogleMap map;
    /**
     * Maps each POI id to its current marker. Markers are recreated rather than edited, so this
     * table and poisByMarkerId are both rewritten on every add, replace, remove and selection
     * change.
     */
    private Map markersById;
    /**
     * Maps each marker id to its POI, which is how marker taps are resolved.
     */
    private Map poisByMarkerId;
    private LayerSession session;
    /**
     * The POI drawn with the selected hue. selectPoi compares it by reference, while marker
     * creation matches it by id.
     */
    private POI selectedPoi;
    /**
     * Handler holding the pending retry; set back to null once a task succeeds.
     */
    private Handler retryHandler;

    static {
        logTag = MapFragment.class.getSimpleName();
    }

    /**
     * Returns the straight-line distance in meters between the bounds' northeast and southwest
     * corners, read from element 0 of distanceBetween's result array.
     */
    private float diagonalMeters(LatLngBounds latLngBounds) {
        float[] distance = new float[3];

        Location.distanceBetween(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude,
                latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, distance);
        return distance[0];
    }

    private MarkerOptions createDefaultMarkerOptions(POI poi) {
        return createMarkerOptions(poi, false);
    }

    /**
     * Runs the task at once. If it throws MapNotReadyException, a RetryTask is posted 100 ms later
     * on this thread's looper and calls back here, so the task repeats until it succeeds. Any
     * other exception propagates to the caller.
     */
    void runWhenMapReady(Runnable task) {
        try {
            task.run();
            this.retryHandler = null;
            return;
        } catch (MapNotReadyException mapNotReadyException) {
        }
        // Map not ready yet, try again shortly
        this.retryHandler = new Handler();
        this.retryHandler.postDelayed(new RetryTask(this, task), 100L);
    }

    /**
     * Fetches the map lazily. The first time it appears, this turns on the my-location layer,
     * registers the fragment for map and marker clicks, and hides the compass, zoom and
     * my-location buttons. Returns whether a map is available.
     */
    final boolean ensureMap() {
        if (this.map == null) {
            this.map = getMap();

            if (this.map != null) {
                this.map.setMyLocationEnabled(true);
                this.map.setOnMarkerClickListener(this);
                this.map.setOnMapClickListener(this);
                this.map.getUiSettings().setCompassEnabled(false);
                this.map.getUiSettings().setZoomControlsEnabled(false);
                this.map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
        if (this.map != null) {
            return true;
        } else {
            return false;
        }
    }

    private MarkerOptions createMarkerOptions(POI poi, boolean selected) {
        float hue;
        // Selected markers use hue 240 and all others 210; the hue goes to the default marker
        // icon.
        if (selected)
            hue = 240.0F;
        else
            hue = 210.0F;
        // Only geolocated POIs get here: onPoisChanged skips the others.
        AnchorGeolocation anchor = (AnchorGeolocation) poi.anchor;
        LatLng position = new LatLng(anchor.getLatitude(),
                anchor.getLongitude());
        return new MarkerOptions().position(position).title(poi.title)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)).snippet(poi.description);
    }

    private void onNoMarkers() {
    }

    /**
     * Needs a non-null map; removes every marker from the map and empties both lookup tables.
     */
    private void clearMarkers() {
        this.map.clear();
        this.markersById.clear();
        this.poisByMarkerId.clear();
    }

    /**
     * Frames all markers; callers reach it only with at least one marker. For example, markers 300
     * m apart give a diagonal under 500 m, so the camera centres at zoom 16 on whichever marker
     * the table yields first. Markers 2 km apart are framed by their bounds with 150 px padding.
     */
    private void fitCameraToMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Iterator iterator = this.markersById.values().iterator();

        CameraUpdate cameraUpdate;
        Marker marker;

        while (iterator.hasNext()) {
            marker = (Marker) iterator.next();
            builder.include(marker.getPosition());
        }
        LatLngBounds latLngBounds = builder.build();
        if (diagonalMeters(latLngBounds) < 500.0F) {
            cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(
                            ((Marker) this.markersById.values().iterator().next())
                                    .getPosition(), 16.0F);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 150);
        }
        // Goes through the retry path so that a map which is not ready yet is still framed once it
        // is.
        runWhenMapReady(new CameraMoveTask(this, cameraUpdate));
    }

    @Override
    public void selectPoi(POI poi, boolean force) {
        // Selecting the same POI object again does nothing.
        if (this.selectedPoi == poi)
            return;
        if (this.selectedPoi != null) {
            // The old selection's marker is removed and redrawn with the default hue. The redrawn
            // marker has a new id, so both tables are rewritten.
            Marker oldMarker = (Marker) this.markersById.get(this.selectedPoi.id);
            if (oldMarker != null) {
                POI shownPoi = (POI) this.poisByMarkerId.remove(oldMarker.getId());
                oldMarker.remove();
                Marker newMarker = this.map.addMarker(createDefaultMarkerOptions(shownPoi));
                this.markersById.put(shownPoi.id, newMarker);
                this.poisByMarkerId.put(newMarker.getId(), shownPoi);
            }
        }
        this.selectedPoi = poi;
        if (this.selectedPoi != null) {
            Marker marker = (Marker) this.markersById.get(this.selectedPoi.id);

            // A selected POI that has no marker is only remembered; onPoisChanged draws it with
            // the selected hue when it arrives, since that check goes by id.
            if (marker != null) {
                poisByMarkerId.remove(marker.getId());
                marker.remove();

                marker = this.map.addMarker(createMarkerOptions(this.selectedPoi, true));
                this.markersById.put(this.selectedPoi.id, marker);
                this.poisByMarkerId.put(marker.getId(), this.selectedPoi);
            }
        }
    }

    @Override
    public void onLayerUpdated(Layer20 layer, int anchorFlags) {
    }

    @Override
    public void onPoisChanged(Layer20 layer, List added, List replaced, List removed) {
        Marker marker;
        // Captured before any change, so the camera is fitted only when the first markers appear,
        // not on later updates.
        boolean wasEmpty = markersById.isEmpty();

        // Added POIs
        for (Iterator iterator = added.iterator(); iterator.hasNext();) {
            POI poi = (POI) iterator.next();
            // POIs not anchored by a geolocation get no marker.
            if (!(poi.anchor instanceof AnchorGeolocation))
                continue;
            boolean selected = (this.selectedPoi != null) && this.selectedPoi.id.equals(poi.id);
            marker = this.map.addMarker(createMarkerOptions(poi, selected));
            this.markersById.put(poi.id, marker);
            this.poisByMarkerId.put(marker.getId(), poi);
        }
        // Updated POIs: replace the existing marker
        for (Iterator iterator = replaced.iterator(); iterator.hasNext();) {
            POI poi = (POI) iterator.next();
            // A replaced POI loses any old marker and gets a new one only if it is still
            // geolocated.
            marker = (Marker) this.markersById.remove(poi.id);
            if (marker != null) {
                this.poisByMarkerId.remove(marker.getId());
                marker.remove();
            }
            if (!(poi.anchor instanceof AnchorGeolocation))
                continue;
            boolean selected = (this.selectedPoi != null) && this.selectedPoi.id.equals(poi.id);
            Marker newMarker = this.map.addMarker(createMarkerOptions(poi, selected));
            this.markersById.put(poi.id, newMarker);
            this.poisByMarkerId.put(newMarker.getId(), poi);
        }
        // Removed POIs
        for (Iterator iterator = removed.iterator(); iterator.hasNext();) {
            POI poi = (POI) iterator.next();
            marker = (Marker) this.markersById.remove(poi.id);
            if (marker != null) {
                this.poisByMarkerId.remove(marker.getId());
                marker.remove();
            }
        }
        // For example, an empty map that receives three geolocated POIs fits the camera to them. A
        // batch containing only non-geolocated POIs leaves the map empty and calls onNoMarkers.
        if (wasEmpty) {
            if (this.markersById.isEmpty()) {
                onNoMarkers();
            } else {
                fitCameraToMarkers();
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The lookup tables are created before ensureMap so that later callbacks find them.
        this.markersById = new HashMap();
        this.poisByMarkerId = new HashMap();

        ensureMap();
    }

    @Override
    public void onDetach() {
        // Unhooks the click listeners so the map no longer calls into a detached fragment.
        if (this.map != null) {
            this.map.setOnMarkerClickListener(null);
            this.map.setOnMapClickListener(null);
        }
        super.onDetach();
    }

    /**
     * Bus handler for session changes: it moves the listener registrations from the old session to
     * the new one and drops all markers first.
     */
    public void onEvent(LayerChangedEvent layerChangedEvent) {
        if (this.session != null) {
            this.session.removeListener(this);
            this.session.getSelection().removeListener(this);
        }
        clearMarkers();
        this.session = layerChangedEvent.getSession();
        if (this.session != null) {
            this.session.addListener(this);
            this.session.getSelection().addListener(this);
        }
    }

    public void onMapClick(LatLng latLng) {
        // Tapping empty map clears the selection, if there is a session.
        if (session != null) {
            session.getSelection().select(null, false);
        }
    }

    public boolean onMarkerClick(Marker marker) {
        // Passes the tapped POI to the session, and returns true to consume the tap so the map's
        // default marker behaviour is skipped.
        session.handlePoiClick((POI) this.poisByMarkerId.get(marker.getId()));
        return true;
    }

    @Override
    public void onPause() {
        if (session != null) {
            session.removeListener(this);
            session.getSelection().removeListener(this);
        }
        // Also stops sticky layer events while paused; registerSticky in onResume delivers the
        // latest one again.
        MainHandlers.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Session listeners are added back only when a map exists.
        if (ensureMap() && session != null) {
            session.addListener(this);
            session.getSelection().addListener(this);
        }
        MainHandlers.getBus().registerSticky(this);
    }

}
