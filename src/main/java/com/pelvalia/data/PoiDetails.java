/*
 * Immutable holder of one POI, handed to a listener and unwrapped with getPoi.
 */
package com.pelvalia.data;

/**
 * Details of a POI handed to {@link MessageListener#showPoiDetails(PoiDetails)} for the layer info dialog.
 */
public class PoiDetails {
	private final POI poi;

	public PoiDetails(POI poi) {
		this.poi = poi;
	}

	public POI getPoi() {
		return poi;
	}
}
