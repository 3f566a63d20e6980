/*
 * Stand-in for the Maps library's Marker (com.google.android.gms.maps.model), which no registry here serves.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker placed on a map. Its fields are fixed when the map adds it; remove() takes it off the map.
 */
public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Collection<Marker> shownOn;

    /**
     * Made by GoogleMap.addMarker; shownOn is the map's collection of markers.
     */
    public Marker(String id, MarkerOptions options, Collection<Marker> shownOn) {
        this.id = id;
        this.options = options;
        this.shownOn = shownOn;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void remove() {
        // No redraw follows, so the dot stays on screen until one does; the Maps library removes
        // the marker at once.
        shownOn.remove(this);
    }
}
