/*
 * Thrown when a map operation cannot run yet; carries the fragment whose map was checked.
 */
package com.pelvalia.player.ui;

class MapNotReadyException extends IllegalStateException {
    final MapFragment fragment;

    public MapNotReadyException(MapFragment fragment) {
        this.fragment = fragment;
    }
}
