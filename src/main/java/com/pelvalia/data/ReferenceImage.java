/*
 * Describes a reference image: a key, feature and image URLs, an optional size and optional links
 * to other targets, each placed by a Transform. fromJson fills it from JSON. writeToParcel and the
 * Parcel constructor must keep the same field order, and size and links are each preceded by a
 * presence flag. Equality uses only key and featuresUrl.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a reference image in the realm of AR data
 */
public class ReferenceImage implements Parcelable {
    public ReferenceImage() {
    }

    public String key;

    public String featuresUrl;

    public String imageUrl;

    /**
     * Set when JSON supplied both width and height, or when setSize ran; without it no size goes
     * into the parcel.
     */
    public boolean hasSize = false;
    
    /**
     * Set whenever the JSON has a "links" key, even when it holds an empty array.
     */
    public boolean hasLinks = false;
    
    public float width;
    
    public float height;
    
    public List<Link> links = new ArrayList<Link>();
    
    /**
     * A link from this image to a target, placed by a Transform; fromJson reads it from the "to"
     * and "transform" keys.
     */
    public static class Link implements Parcelable {

    	private Link() {};
    	
    	public static Link fromJson( JSONObject jsonLink ) throws JSONException {
    		Link link = new Link();
    		link.target = jsonLink.getString( "to" );
    		// A missing or non-object "transform" throws JSONException, which fails the whole
    		// ReferenceImage.fromJson.
    		link.transform = Transform.fromJson( jsonLink.getJSONObject( "transform" ));
    		return link;
    	}
    	
    	public String target;
        public Transform transform;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(target);
            // writeParcelable records the class name, so readParcelable can rebuild the Transform
            // with Transform's class loader.
            dest.writeParcelable(transform, 0);
		}
		
		public static final Parcelable.Creator CREATOR = new LinkCreator();
		
		Link( Parcel in ) {
			target = in.readString();
			transform = in.readParcelable( Transform.class.getClassLoader() );
		}
    	
    }
    
    public ReferenceImage(Parcel in) {
        key = in.readString();
        featuresUrl = in.readString();
        imageUrl = in.readString();
        hasSize = in.readInt() == 1;
        if (hasSize) {
            width = in.readFloat();
            height = in.readFloat();
        }
        hasLinks = in.readInt() == 1;
        // The link count comes first, then that many parcelables, mirroring writeToParcel.
        if (hasLinks) {
        	int numLinks = in.readInt();
        	for (int n = 0; n < numLinks; n++) {
        		links.add(in.readParcelable(Link.class.getClassLoader()));
        	}
        }
    }

    public static ReferenceImage fromJson(JSONObject jsonObject) throws JSONException {
        ReferenceImage image = new ReferenceImage();
        // optString never returns null, so after fromJson the key and both URLs are non-null even
        // when their keys are absent.
        image.key = jsonObject.optString("key");
        image.featuresUrl = jsonObject.optString("featuresUrl");
        image.imageUrl = jsonObject.optString("imageUrl");
        
        // Size counts only when both keys exist; the fallback of 1 applies when a value is not
        // numeric, so "width":"abc" gives width 1.
        if (jsonObject.has("width") && jsonObject.has("height")) {
            image.width = (float) jsonObject.optDouble("width", 1f);
            image.height = (float) jsonObject.optDouble("height", 1f);
            image.hasSize = true;
        }
        
        if (jsonObject.has("links")) {
           image.hasLinks = true;
           JSONArray links = jsonObject.getJSONArray("links");
           for (int n = 0; n < links.length(); n++) {
        	   Link link = Link.fromJson(links.getJSONObject(n));
        	   image.links.add(link);
           }
        }
        return image;
    }
    
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        this.hasSize = true;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReferenceImage)) {
            return false;
        }

        ReferenceImage other = (ReferenceImage) obj;
        // Only key and featuresUrl are compared; imageUrl, size and links are ignored.
        return key.equals(other.key) && featuresUrl.equals(other.featuresUrl);
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	// getFields returns only public fields, including the static CREATOR; each one is appended
    	// as "name = value", with "null" for null values.
    	for (Field field : getClass().getFields()) {
    		try {
    			Object value = field.get(this);
    			sb.append("\n ").append(field.getName()).append(" = ").append((value == null ? "null" : value.toString()));
    		} catch (IllegalArgumentException e) {
    		} catch (IllegalAccessException e) {
    		}
    	}
    	return sb.toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(featuresUrl);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (hasSize ? 1 : 0));
        if (hasSize) {
            dest.writeFloat(width);
            dest.writeFloat(height);
        }
        dest.writeByte((byte) (hasLinks ? 1 : 0)); 
        if (hasLinks) {
        	dest.writeInt(links.size());
        	for (int n = 0; n < links.size(); n++) {
        		dest.writeParcelable(links.get(n), flags);
        	}
        }
    }

    public static final Parcelable.Creator CREATOR = new ReferenceImageCreator();
}
