/*
 * Carries the layer and POI of an augment that was shown to bus subscribers; both are stored as
 * given, without null checks.
 */
package com.pelvalia.player.events;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;

/**
 * An augment (POI) was shown.
 */
public class AugmentShownEvent {
    private final Layer20 layer;
    private final POI poi;

    public AugmentShownEvent(Layer20 layer, POI poi) {
        this.layer = layer;
        this.poi = poi;
    }

    public Layer20 getLayer() {
        return layer;
    }

    public POI getPoi() {
        return poi;
    }
}
