/*
 * Rebuilds an AnchorReferenceImage from a parcel. The untyped Creator methods only forward to
 * typed helpers, which callers can also use directly.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class AnchorReferenceImageCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readAnchorReferenceImage(parcel);
    }

    /**
     * Reads the reference image key that AnchorReferenceImage.writeToParcel writes.
     */
    public AnchorReferenceImage readAnchorReferenceImage(Parcel parcel) {
        AnchorReferenceImage ret = new AnchorReferenceImage();
        // Only one string is read, so the writer must write exactly the reference image key; any
        // extra value would throw later reads of the parcel out of step.
        ret.referenceImage = parcel.readString();
        return ret;
    }

    @Override
    public Object[] newArray(int size) {
        return newAnchorReferenceImageArray(size);
    }

    public AnchorReferenceImage[] newAnchorReferenceImageArray(int size) {
        return new AnchorReferenceImage[size];
    }
}
