package com.pelvalia.session;

import com.pelvalia.data.layer.Layer20;

import java.util.List;

/**
 * Listens to the POIs of a layer session.
 */
public interface LayerListener {

    /**
     * The layer's POIs were fetched again; anchorFlags has bit (1 << AnchorType.ordinal()) set for
     * each anchor type its POIs use.
     */
    void onLayerUpdated(Layer20 layer, int anchorFlags);

    /**
     * POIs that are new, POIs whose content changed, and POIs the layer no longer has.
     */
    void onPoisChanged(Layer20 layer, List added, List replaced, List removed);
}
