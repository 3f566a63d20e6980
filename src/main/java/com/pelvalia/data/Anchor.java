package com.pelvalia.data;

import android.annotation.SuppressLint;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An anchor specifies if a POI is anchored to a specific image,
 * is a geolocated point of interest or is a attached to the user location.
 */
@SuppressLint("ParcelCreator")
public abstract class Anchor implements Parcelable {
	private static final String TAG = Anchor.class.getSimpleName();
	private AnchorType type;
	
	protected Anchor( AnchorType type ){
		this.type = type;
	}

	/**
	 * Creates an anchor object from JSON
	 * @param jsonAnchor
	 * @return the Anchor object or null if there was an error.
	 */
	public static Anchor fromJson(JSONObject jsonAnchor) {
		// Types are tried in AnchorType declaration order, and the first present key whose parse
		// succeeds wins. A failed parse is logged and the next type is tried, so null means no key
		// matched or every matching parse failed.
		for (AnchorType anchorType : AnchorType.values()) {
			if( jsonAnchor.has(anchorType.jsonKey ) ) {
				try {
					// Each anchor class needs a public no-arg constructor for this reflective
					// call.
					Anchor anchor = anchorType.anchorClass.getConstructor().newInstance();
					anchor.parseJson( jsonAnchor );
					return anchor;
				} catch ( Exception e) {
					Log.e(TAG, "Failed to parse anchor", e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Initializes any internal anchor data from the JSON object.
	 * @param jsonAnchor
	 * @throws JSONException
	 */
	protected abstract void parseJson(JSONObject jsonAnchor) throws JSONException;
	
	public AnchorType getType() {
		return type;
	}
}
