/*
 * Parcelable creator for POI.Viewport: both creator methods forward to helpers that call the
 * Parcel constructor or allocate an array of null slots of the requested size.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class ViewportCreator implements Parcelable.Creator<POI.Viewport> {
   public POI.Viewport readViewport(Parcel source) {
      return new POI.Viewport(source);
   }

   public POI.Viewport[] newViewportArray(int size) {
      return new POI.Viewport[size];
   }

   @Override
   public POI.Viewport createFromParcel(Parcel source) {
      return readViewport(source);
   }

   @Override
   public POI.Viewport[] newArray(int size) {
      return newViewportArray(size);
   }
}
