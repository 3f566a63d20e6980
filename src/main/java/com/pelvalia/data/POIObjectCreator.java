/*
 * Parcelable creator for POI.POIObject: createFromParcel and newArray forward to helpers that call
 * the Parcel constructor or allocate an array of null slots of the requested size.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class POIObjectCreator implements Parcelable.Creator<POI.POIObject> {
   public POI.POIObject readPoiObject(Parcel source) {
      return new POI.POIObject(source);
   }

   public POI.POIObject[] newPoiObjectArray(int size) {
      return new POI.POIObject[size];
   }

   @Override
   public POI.POIObject createFromParcel(Parcel source) {
      return readPoiObject(source);
   }

   @Override
   public POI.POIObject[] newArray(int size) {
      return newPoiObjectArray(size);
   }
}
