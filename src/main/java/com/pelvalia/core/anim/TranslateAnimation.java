/*
 * A translation animation that moves the canvas by the value times the axis. configure sets the
 * axis to the offset between two POIs and animates from -1 to 0. The object therefore starts drawn
 * at the old position and ends at the new one, and the result persists.
 */
package com.pelvalia.core.anim;

import android.location.Location;

import com.pelvalia.data.AnchorGeolocation;
import com.pelvalia.data.AnchorType;
import com.pelvalia.data.POI;

public class TranslateAnimation extends Animation {
	
	public TranslateAnimation() {
		
		super("translate");
	}

	@Override
	public void applyTransform(MatrixCanvas canvas, float value) {

		canvas.translate(value * transform.x, value * transform.y, value * transform.z);
	}
	
	@Override
	public void configure(POI fromPoi, POI toPoi) {
		
		this.from = -1;
		this.to = 0;
				
		float[] fromTranslation, toTranslation;
    	if (fromPoi.transform != null) {
    		fromTranslation = fromPoi.transform.translation;
    	} else {
    		// A missing transform counts as zero translation.
    		fromTranslation = new float[3];
    	}
    	
    	if (toPoi.transform != null) {
    		toTranslation = toPoi.transform.translation;
    	} else {
    		toTranslation = new float[3];
    	}
    	
    	this.transform.x = toTranslation[0] - fromTranslation[0];
    	this.transform.y = toTranslation[1] - fromTranslation[1];
    	this.transform.z = toTranslation[2] - fromTranslation[2];

    	// Both anchors must be geolocations before their ground distance and altitude difference
    	// are added to the offset.
    	if (fromPoi.anchor.getType() == AnchorType.GEOLOCATION && toPoi.anchor.getType() == AnchorType.GEOLOCATION) {
    		
    		AnchorGeolocation oldGeoAnchor = (AnchorGeolocation) fromPoi.anchor;
    		AnchorGeolocation newGeoAnchor = (AnchorGeolocation) toPoi.anchor;
    		
    		// compute displacements between old and new geolocalised points
    		float[] displacements = new float[2];
    		Location.distanceBetween(oldGeoAnchor.getLatitude(), oldGeoAnchor.getLongitude(),
    				newGeoAnchor.getLatitude(), newGeoAnchor.getLongitude(), displacements);
    		
    		// distanceBetween fills index 0 with the distance in metres and index 1 with the
    		// initial bearing in degrees.
    		float bearingRad = (float) (displacements[1] / 180. * Math.PI);

    		// Bearing is measured clockwise from north, so cosine gives the northward part (y) and
    		// sine the eastward part (x). For example, 100 m at bearing 90 adds 100 to x and
    		// nothing to y.
    		this.transform.y += displacements[0] * (float)Math.cos(bearingRad);
    		this.transform.x += displacements[0] * (float)Math.sin(bearingRad);
    		
    		// handle relative altitudes
    		this.transform.z += toPoi.altitude - fromPoi.altitude;
    	}
    	
    	this.persist = true;
	}
	
	@Override
	public boolean isIdentity() {
		
		return (from == 0 && to == 1 && transform.x == 0 && transform.y == 0 && transform.z == 0);
	}
}
