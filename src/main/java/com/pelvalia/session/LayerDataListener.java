package com.pelvalia.session;

import com.pelvalia.data.POI;

/**
 * Listens to the POI selection of a layer session.
 */
public interface LayerDataListener {

    /**
     * The selected POI changed; null when the selection was cleared.
     */
    void selectPoi(POI poi, boolean force);
}
