/*
 * A Parcelable.Creator for Transform that hands the parcel to the Transform(Parcel) constructor,
 * which reads fields in writeToParcel's order.
 */
package com.pelvalia.data;

import android.os.Parcel;

final class TransformCreator implements
		android.os.Parcelable.Creator {

	public Transform readTransform(Parcel parcel) {
		return new Transform( parcel );
	}

	public Transform[] newTransformArray(int size)
	{
		return new Transform[size];
	}


	@Override
	public Object createFromParcel(Parcel in) {
		return readTransform( in );
	}
	@Override
	public Object[] newArray(int size) {
		return newTransformArray( size );
	}

}
