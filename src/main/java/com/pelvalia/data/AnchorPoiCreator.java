/*
 * Rebuilds an AnchorPoi from a parcel by reading its single poi string. The untyped Creator
 * methods forward to typed helpers, so createFromParcel yields an AnchorPoi and newArray an
 * AnchorPoi array.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class AnchorPoiCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readAnchorPoi(parcel);
    }

    /**
     * Reads the poi id that AnchorPoi.writeToParcel writes.
     */
    public AnchorPoi readAnchorPoi(Parcel parcel) {
        AnchorPoi ret = new AnchorPoi();
        ret.poi = parcel.readString();
        return ret;
    }

    @Override
    public Object[] newArray(int size) {
        return newAnchorPoiArray(size);
    }

    public AnchorPoi[] newAnchorPoiArray(int size) {
        return new AnchorPoi[size];
    }
}
