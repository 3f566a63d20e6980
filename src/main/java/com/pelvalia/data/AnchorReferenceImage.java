/*
 * An anchor that ties content to a reference image by its key. The key is read from the
 * "referenceImage" entry of the anchor JSON and written to a parcel as that one string.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorReferenceImage extends Anchor {
	String referenceImage;

	public AnchorReferenceImage() {
		super( AnchorType.REFERENCE_IMAGE );
	}

	public String getReferenceImage() {
		return referenceImage;
	}

	@Override
	protected void parseJson(JSONObject jsonAnchor) throws JSONException {
		referenceImage = jsonAnchor.getString( "referenceImage" );
	}
	
	@Override
	public boolean equals( Object obj ) {
		// Equality depends on the referenceImage string alone, so anchors parsed from different
		// JSON objects that name the same image are equal.
		return obj instanceof AnchorReferenceImage && referenceImage.equals( ( (AnchorReferenceImage)obj ).referenceImage );
	}
	
	/* Parcelable */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( referenceImage );
	}
	
	public static final Parcelable.Creator CREATOR = new AnchorReferenceImageCreator();
}
