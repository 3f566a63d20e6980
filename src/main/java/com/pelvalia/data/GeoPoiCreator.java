/*
 * A Parcelable.Creator for GeoPOI that hands the parcel to the GeoPOI(Parcel) constructor, which
 * reads the POI fields and then mapX and mapY.
 */
package com.pelvalia.data;

import android.os.Parcel;

final class GeoPoiCreator implements
                                 android.os.Parcelable.Creator {

    public GeoPOI readGeoPoi(Parcel parcel) {
        return new GeoPOI( parcel );
    }
    
    public GeoPOI[] newGeoPoiArray(int size)
    {
        return new GeoPOI[size];
    }
    
   
	@Override
	public Object createFromParcel(Parcel in) {
		return readGeoPoi( in );
	}
	@Override
	public Object[] newArray(int size) {
		return newGeoPoiArray( size );
	}
    
}
