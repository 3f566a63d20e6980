/*
 * Keeps the one POI that is currently selected and notifies LayerDataListeners when it changes.
 * select is the only way to change it.
 */
package com.pelvalia.session;

import com.pelvalia.data.POI;

import java.util.ArrayList;
import java.util.List;

/**
 * The POI selected in a layer session, shared by the AR view and the map.
 */
public class PoiSelection {

    private final List<LayerDataListener> listeners = new ArrayList<LayerDataListener>();

    private POI selected;

    public void addListener(LayerDataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LayerDataListener listener) {
        listeners.remove(listener);
    }

    public boolean isEmpty() {
        return selected == null;
    }

    public POI getSelected() {
        return selected;
    }

    /**
     * Selects the POI (null clears the selection). The listeners are told of a change, and of
     * the same POI again when force is set.
     */
    public void select(POI poi, boolean force) {
        // The comparison is by reference, so an equal but distinct POI object counts as a change.
        // force repeats the notice for the same POI.
        if (poi != selected || force) {
            selected = poi;
            // Iterates a copy so listeners may add or remove themselves during the notice.
            for (LayerDataListener listener : new ArrayList<LayerDataListener>(listeners)) {
                listener.selectPoi(poi, force);
            }
        }
    }
}
