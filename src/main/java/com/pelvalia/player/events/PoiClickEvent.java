/*
 * Carries only the id string of a clicked POI, not the POI itself.
 */
package com.pelvalia.player.events;

/**
 * A POI was clicked; only its id is known.
 */
public class PoiClickEvent {
    private final String poiId;

    public PoiClickEvent(String poiId) {
        this.poiId = poiId;
    }

    public String getPoiId() {
        return poiId;
    }
}
