/*
 * Wraps the layer of a session for bus subscribers; LayerChangedEvent makes a new one on every
 * request.
 */
package com.pelvalia.player.events;

import com.pelvalia.data.layer.Layer20;

/**
 * The layer a session shows.
 */
public class LayerInfo {
    private final Layer20 layer;

    public LayerInfo(Layer20 layer) {
        this.layer = layer;
    }

    public Layer20 getLayer() {
        return layer;
    }
}
