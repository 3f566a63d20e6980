/*
 * Positions a scene node at a geographic anchor through one GeoDriver, which is given both the
 * user's position and a target position. The anchor can be replaced at any time. Each call to
 * update supplies a new user fix and recomputes the target from the current anchor.
 */
package com.pelvalia.player.scenegraph;

import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.drivers.GeoDriver;
import com.pelvalia.data.AnchorGeolocation;

public class GeoAnchorNode extends JNINode {
	private GeoDriver geoDriver;
	private AnchorGeolocation anchor;
	
	public GeoAnchorNode(AnchorGeolocation anchor) {
		this.anchor = anchor;
		geoDriver = new GeoDriver();
		setDrivers(new Driver[]{geoDriver});
		setLabel("geo-anchor");
	}
	
	/**
	 * An anchor flagged as the user's location gets the user's own coordinates as its target.
	 * Otherwise the target uses the anchor's latitude and longitude, and the user's altitude
	 * stands in when the anchor has none. For example, a user at altitude 120 and an anchor
	 * without altitude gives a target altitude of 120.
	 */
	public void update(double userLatitude, double userLongitude, float userAltitude) {
		geoDriver.setUserLocation(userLatitude, userLongitude, userAltitude);
		if (anchor.isUserLocation()) {
			geoDriver.setTargetLocation(userLatitude, userLongitude, userAltitude);
		} else {
			geoDriver.setTargetLocation(anchor.getLatitude(), anchor.getLongitude(), anchor.hasAltitude() ? anchor.getAltitude() : userAltitude);
		}
	}
	
	/**
	 * This sets the target at once, using altitude 0 when the anchor has none. The next update
	 * call recomputes the target from this anchor with the user's altitude.
	 */
	public void setGeolocation(AnchorGeolocation anchor) {
		this.anchor = anchor;
		geoDriver.setTargetLocation(anchor.getLatitude(), anchor.getLongitude(), anchor.hasAltitude() ? anchor.getAltitude() : 0f);
	}
}
