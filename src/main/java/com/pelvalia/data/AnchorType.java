/*
 * Maps each anchor kind to its subclass and to the JSON key that Anchor.fromJson tests, in this
 * declaration order.
 */
package com.pelvalia.data;

public enum AnchorType {
	POI( AnchorPoi.class, "poi"),
	REFERENCE_IMAGE( AnchorReferenceImage.class, "referenceImage"),
	GEOLOCATION( AnchorGeolocation.class, "geolocation");
	
	Class<? extends Anchor> anchorClass;
	String jsonKey;
	
	AnchorType( Class<? extends Anchor> anchorClass, String jsonKey ) {
		this.anchorClass = anchorClass;
		this.jsonKey = jsonKey;
	}
}
