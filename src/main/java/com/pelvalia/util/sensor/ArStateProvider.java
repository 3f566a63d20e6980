package com.pelvalia.util.sensor;

/**
 * Marks the view that holds the AR state of the player: its detachment, tracked images and
 * selected POI.
 */
public interface ArStateProvider {
}
