/*
 * Holds the geolocation form of an anchor. It is either a fixed latitude, longitude and optional
 * altitude read from a JSON object, or a flag that ties the anchor to the user's location.
 * AnchorGeolocationCreator rebuilds it from a parcel in the order writeToParcel writes it.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorGeolocation extends Anchor {
	boolean hasAltitude;
	boolean userLocation;

	double latitude;
	double longitude;
	float altitude;

	public AnchorGeolocation() {
		super( AnchorType.GEOLOCATION );
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public boolean hasAltitude() {
		return hasAltitude;
	}

	public float getAltitude() {
		return altitude;
	}

	public boolean isUserLocation() {
		return userLocation;
	}
	
	@Override
	protected void parseJson(JSONObject jsonAnchor) throws JSONException {
		try {
			JSONObject jsonGeolocation = jsonAnchor.getJSONObject( "geolocation" );
			latitude = jsonGeolocation.getDouble("lat");
			longitude = jsonGeolocation.getDouble("lon");
	
			// isNull is true both for a missing "alt" and for an explicit JSON null, so either
			// case leaves hasAltitude false and altitude at 0.
			if( !jsonGeolocation.isNull( "alt" ) ) {
				hasAltitude = true;
				altitude = (float)jsonGeolocation.getDouble("alt");
			}
		} catch( JSONException e ) {
			// Reached when "geolocation" is not an object holding lat and lon; only the exact
			// string "user" sets userLocation.
			userLocation = "user".equals( jsonAnchor.getString( "geolocation" ) );
		}
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (userLocation ? 1 : 0));
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeByte((byte) (hasAltitude ? 1 : 0));
		// Altitude follows only when its flag is set, so a reader must test the same flag first.
		if (hasAltitude) {
			dest.writeFloat(altitude);
		}
	}
	
	public static final Parcelable.Creator CREATOR = new AnchorGeolocationCreator();
}
