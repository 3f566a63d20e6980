/*
 * A POI placed by latitude (mapX) and longitude (mapY). The scaled coordinates shift that position
 * by the transform's translation and are cached after first use. updateDistance uses the raw
 * position for distance, bearing and planar x/y, and the scaled position for scaledDistance.
 */
package com.pelvalia.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.util.GeoUtils;

public class GeoPOI extends POI {
	public float mapX;	 //  latitude
	public float mapY;	 //  longitude
	
	/**
	 * Negative infinity means "not yet computed"; nothing in this class resets the cache, so later
	 * changes to mapX, mapY or transform are not picked up.
	 */
	private float cachedScaledX = Float.NEGATIVE_INFINITY;
	private float cachedScaledY = Float.NEGATIVE_INFINITY;

	public GeoPOI() {
		altitudeMode = 3;
	}
	
	public float getScaledX() {
		if( Float.isInfinite( cachedScaledX ) ){
			// translation[1] offsets latitude and translation[0] offsets longitude; a zero offset
			// keeps the raw coordinate.
			cachedScaledX = ( transform != null && transform.translation[ 1 ] != 0 ) ? GeoUtils.offsetLatitude( mapX, transform.translation[ 1 ] ) : mapX;
		}
		return cachedScaledX;
	}
	
	public float getScaledY() {
		if( Float.isInfinite( cachedScaledY ) ){
			cachedScaledY = ( transform != null && transform.translation[ 0 ] != 0 ) ? GeoUtils.offsetLongitude( mapX, mapY, transform.translation[ 0 ] ) : mapY;
		}
		return cachedScaledY;
	}
	
	/**
	 * Overridable function to update the distance of this POI
	 * from the current location.
	 * 
	 * @param loc
	 */
	@Override
    public void updateDistance(Location loc) {
		if (loc != null) {
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), mapX, mapY, distanceResults);
			distance = (int)distanceResults[0];
			bearing = distanceResults[1];
			// Bearing in degrees from north becomes radians, so x is the east part and y the north
			// part; bearing 90 at distance 100 gives x=100 and y≈0.
			float angleR = (float) (bearing / 180.0 * Math.PI);
			y = distance * (float) Math.cos(angleR);
			x = (float) Math.sin(angleR) * distance;
			  
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), getScaledX(), getScaledY(), distanceResults);
			scaledDistance = (int)distanceResults[0];
		}
	}
	
	/* Parcelable */
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel( dest, flags );
		dest.writeFloat( mapX );
		dest.writeFloat( mapY );
	}
	
	public static final Parcelable.Creator CREATOR = new GeoPoiCreator();
	
	public GeoPOI( Parcel in ) {
		super.readFromParcel( in );
		mapX = in.readFloat();
		mapY = in.readFloat();
	}
}
