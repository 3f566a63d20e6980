/*
 * Holds a point of interest as plain public fields and carries it between Android components as a
 * Parcelable, with the nested POIObject and Viewport parcelled inside it. writeToParcel and
 * readFromParcel must stay in the same order, field for field; a mismatch shifts every later read.
 * Animations and the content's materials are not written. A POI read from a parcel therefore has
 * empty animations and no materials. The lifecycle is created with the object and points back at
 * it.
 */
package com.pelvalia.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.core.anim.Animations;

import org.json.JSONException;

/**
 * A point of interest of a layer, as PoiParser reads it from a hotspot.
 */
public class POI implements Parcelable {
	public String id;
	public String title;
	public String footnote;
	public String description;
	public String iconUrl;
	public String imageUrl;
	public String[] imageKeys;

	public int type;
	public int objectType;
	public int anchorType;
	public int backgroundType;
	public int dimension;
	public int sortOrder;
	public int altitudeMode;

	public Anchor anchor;
	public POIObject content;
	public Transform transform;
	public Action[] actions;
	public Action action;
	public Animations animations;
	/**
	 * Each POI gets its own lifecycle bound to itself, so PoiLifecycle can reach this POI's
	 * animations when the state changes. The lifecycle is not parcelled, so after a read it starts
	 * fresh in state 0.
	 */
	public PoiLifecycle lifecycle = new PoiLifecycle(this);

	public boolean hasAltitude;
	public float altitude;
	public boolean hasRelativeAltitude;
	public float relativeAltitude;

	public boolean collapsedBiw;
	public boolean inFocus;
	public boolean showSmallBiw;
	public boolean showBiwOnClick;

	// Filled by updateDistance: distance in meters, bearing in degrees, x east and y north in meters.
	public float[] distanceResults = new float[2];
	public int distance;
	public int scaledDistance;
	public float bearing;
	public float x;
	public float y;

	public POI() {
	}

	/**
	 * Overridable function to update the distance of this POI from the current location; a POI
	 * without a geolocation has none.
	 */
	public void updateDistance(Location loc) {
	}

	/**
	 * The content object of a POI: a model, image, video or page, with its viewport and material
	 * overrides.
	 */
	public static class POIObject implements Parcelable {
		public String url;
		public String reducedUrl;
		public String previewImage;
		public String contentType;
		public float size;
		public Viewport viewport;
		// Not parcelled: MaterialList is not Parcelable.
		public MaterialList materials;

		public POIObject() {
		}

		/**
		 * Reads in the same order that writeToParcel below writes; materials stays null after a
		 * read.
		 */
		POIObject(Parcel in) {
			url = in.readString();
			reducedUrl = in.readString();
			previewImage = in.readString();
			contentType = in.readString();
			size = in.readFloat();
			// readParcelable gives null where null was written, so a POIObject without a viewport
			// comes back without one.
			viewport = in.readParcelable(Viewport.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(url);
			dest.writeString(reducedUrl);
			dest.writeString(previewImage);
			dest.writeString(contentType);
			dest.writeFloat(size);
			dest.writeParcelable(viewport, flags);
		}

		public static final Parcelable.Creator<POIObject> CREATOR = new POIObjectCreator();
	}

	/**
	 * The page size and the touch, zoom and scrollbar settings of a web content object.
	 */
	public static class Viewport implements Parcelable {
		public int width;
		public int height;
		public boolean interactive;
		public boolean zoomEnabled;
		public boolean scrollbarsEnabled;

		public Viewport() {
		}

		Viewport(Parcel in) {
			width = in.readInt();
			height = in.readInt();
			// Each boolean travels as one byte, with 1 for true; any other byte reads as false.
			interactive = in.readByte() == 1;
			zoomEnabled = in.readByte() == 1;
			scrollbarsEnabled = in.readByte() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeByte((byte) (interactive ? 1 : 0));
			dest.writeByte((byte) (zoomEnabled ? 1 : 0));
			dest.writeByte((byte) (scrollbarsEnabled ? 1 : 0));
		}

		public static final Parcelable.Creator<Viewport> CREATOR = new ViewportCreator();
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the parsed fields; the animations (read back empty) and the content's materials are
	 * not parcelled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(footnote);
		dest.writeString(description);
		dest.writeString(iconUrl);
		dest.writeString(imageUrl);
		dest.writeStringArray(imageKeys);
		dest.writeInt(type);
		dest.writeInt(objectType);
		dest.writeInt(anchorType);
		dest.writeInt(backgroundType);
		dest.writeInt(dimension);
		dest.writeInt(sortOrder);
		dest.writeInt(altitudeMode);
		dest.writeParcelable(anchor, flags);
		dest.writeParcelable(content, flags);
		dest.writeParcelable(transform, flags);
		dest.writeTypedArray(actions, flags);
		dest.writeParcelable(action, flags);
		// The six flags travel as one boolean array. readFromParcel unpacks them by position, so
		// the order here must match indices 0..5 there.
		dest.writeBooleanArray(new boolean[] { hasAltitude, hasRelativeAltitude, collapsedBiw, inFocus, showSmallBiw, showBiwOnClick });
		dest.writeFloat(altitude);
		dest.writeFloat(relativeAltitude);
	}

	/**
	 * Overwrites every parcelled field of this instance and replaces animations; the lifecycle is
	 * left as it is.
	 */
	protected void readFromParcel(Parcel in) {
		id = in.readString();
		title = in.readString();
		footnote = in.readString();
		description = in.readString();
		iconUrl = in.readString();
		imageUrl = in.readString();
		imageKeys = in.createStringArray();
		type = in.readInt();
		objectType = in.readInt();
		anchorType = in.readInt();
		backgroundType = in.readInt();
		dimension = in.readInt();
		sortOrder = in.readInt();
		altitudeMode = in.readInt();
		anchor = in.readParcelable(Anchor.class.getClassLoader());
		content = in.readParcelable(POIObject.class.getClassLoader());
		transform = in.readParcelable(Transform.class.getClassLoader());
		// Pairs with writeTypedArray above; a null actions array is written as such and comes back
		// as null.
		actions = in.createTypedArray(Action.CREATOR);
		action = in.readParcelable(Action.class.getClassLoader());
		// The array must have length 6, because readBooleanArray fills the caller's array and
		// fails when its length differs from the length written.
		boolean[] flags = new boolean[6];
		in.readBooleanArray(flags);
		hasAltitude = flags[0];
		hasRelativeAltitude = flags[1];
		collapsedBiw = flags[2];
		inFocus = flags[3];
		showSmallBiw = flags[4];
		showBiwOnClick = flags[5];
		altitude = in.readFloat();
		relativeAltitude = in.readFloat();
		// Animations are not in the parcel, so they are rebuilt from no JSON instead of being left
		// null; the checked JSONException still has to be caught.
		try {
			animations = Animations.fromJson(null);
		} catch (JSONException e) {
			// not reached: no json, no animations
		}
	}

	public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
		@Override
		public POI createFromParcel(Parcel in) {
			// A fresh POI is filled by readFromParcel, so it also gets its own lifecycle bound to
			// itself.
			POI poi = new POI();
			poi.readFromParcel(in);
			return poi;
		}

		@Override
		public POI[] newArray(int size) {
			return new POI[size];
		}
	};
}
