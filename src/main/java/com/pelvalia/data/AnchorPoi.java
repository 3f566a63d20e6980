/*
 * An anchor that ties content to another POI by its identifier string. The string is read from the
 * "poi" key of the anchor JSON and parcelled as that single value.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorPoi extends Anchor {
	String poi;
	
	public AnchorPoi() {
		super( AnchorType.POI );
	}

	public String getPoi() {
		return poi;
	}

	@Override
	protected void parseJson(JSONObject jsonAnchor) throws JSONException {
		poi = jsonAnchor.getString( "poi" );
	}
	
	@Override
	public boolean equals( Object obj ){
		// Two such anchors are equal exactly when their poi strings match.
		return obj instanceof AnchorPoi && poi.equals( ( (AnchorPoi)obj ).poi );
	}
	
	/* Parcelable */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( poi );
	}
	
	public static final Parcelable.Creator CREATOR = new AnchorPoiCreator();
}
