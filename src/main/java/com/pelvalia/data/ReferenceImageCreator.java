/*
 * Recreates ReferenceImage objects from a Parcel for Android's Parcelable mechanism. Both creator
 * methods forward to named helpers that call the Parcel constructor or allocate an array of null
 * slots.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class ReferenceImageCreator implements Parcelable.Creator<ReferenceImage> {
   public ReferenceImage readReferenceImage(Parcel source) {
      return new ReferenceImage(source);
   }

   public ReferenceImage[] newReferenceImageArray(int size) {
      return new ReferenceImage[size];
   }

   @Override
   public ReferenceImage createFromParcel(Parcel source) {
      return readReferenceImage(source);
   }

   @Override
   public ReferenceImage[] newArray(int size) {
      return newReferenceImageArray(size);
   }
}
