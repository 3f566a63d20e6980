/*
 * Rebuilds an AnchorGeolocation from a parcel in exactly the order AnchorGeolocation.writeToParcel
 * writes it: user flag, latitude, longitude, altitude flag, then the altitude only when that flag
 * is set.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class AnchorGeolocationCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readAnchorGeolocation(parcel);
    }

    public AnchorGeolocation readAnchorGeolocation(Parcel parcel) {
        AnchorGeolocation ret = new AnchorGeolocation();
        // Any positive byte reads as true; writeToParcel only ever writes 0 or 1.
        ret.userLocation = parcel.readByte() > 0;
        ret.latitude = parcel.readDouble();
        ret.longitude = parcel.readDouble();
        ret.hasAltitude = parcel.readByte() > 0;
        if (ret.hasAltitude) {
            ret.altitude = parcel.readFloat();
        }
        return ret;
    }

    @Override
    public Object[] newArray(int size) {
        return newAnchorGeolocationArray(size);
    }

    public AnchorGeolocation[] newAnchorGeolocationArray(int size) {
        return new AnchorGeolocation[size];
    }
}
