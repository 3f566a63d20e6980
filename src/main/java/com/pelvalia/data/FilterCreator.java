/*
 * Implements the untyped Parcelable.Creator for Filter by forwarding to typed helpers:
 * createFromParcel goes to the Filter(Parcel) constructor, and newArray to a Filter array of the
 * given size.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for Filter; reading is delegated to Filter(Parcel).
 */
final class FilterCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readFilter(parcel);
    }

    public Filter readFilter(Parcel parcel) {
        return new Filter(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newFilterArray(size);
    }

    public Filter[] newFilterArray(int size) {
        return new Filter[size];
    }
}
