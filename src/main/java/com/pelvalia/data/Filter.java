package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter implements Parcelable {
	public static final Filter GEO_FILTER = new Filter( "geo" );

	public static final Filter RADIUS_FILTER = new Filter( "radius");
	
	public static final Filter KEYWORD_FILTER = new Filter( "keyword");
	
	public String type;
	
	public JSONObject params;
	
	// constructor for built-in parameters
	public Filter(String type) {
		this.type = type;
	}

	public static boolean isBuiltin( Filter filter ) {
		// This is an identity check, so a new Filter("geo") is not built-in; only the three shared
		// instances count.
		return filter == GEO_FILTER || filter == RADIUS_FILTER || filter == KEYWORD_FILTER;
	}
	
	/* Parcelable */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes type, then params as JSON text, or null when there are none; the Parcel
		// constructor reads them in that order.
		dest.writeString( type );
		dest.writeString( params != null ? params.toString() : null );
	}
	
	public static final Parcelable.Creator CREATOR = new FilterCreator();
	
	Filter( Parcel in ) {
		type = in.readString();
		try {
			String json = in.readString();
			params = json != null ? new JSONObject( json ) : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
