/*
 * Carries, in a public final field, the POI whose content handled a tap.
 */
package com.pelvalia.player.events;

import com.pelvalia.data.POI;

/**
 * The content of an augment (POI) handled a tap.
 */
public class AugmentTapEvent {
    public final POI poi;

    public AugmentTapEvent(POI poi) {
        this.poi = poi;
    }
}
