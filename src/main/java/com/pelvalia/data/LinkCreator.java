/*
 * A Parcelable.Creator for ReferenceImage.Link that hands the parcel to the Link(Parcel)
 * constructor, which reads the target and then the transform.
 */
package com.pelvalia.data;

import android.os.Parcel;

final class LinkCreator implements
		android.os.Parcelable.Creator {

	public ReferenceImage.Link readLink(Parcel parcel) {
		return new ReferenceImage.Link( parcel );
	}

	public ReferenceImage.Link[] newLinkArray(int size)
	{
		return new ReferenceImage.Link[size];
	}


	@Override
	public Object createFromParcel(Parcel in) {
		return readLink( in );
	}
	@Override
	public Object[] newArray(int size) {
		return newLinkArray( size );
	}

}
