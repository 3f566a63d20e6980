package com.pelvalia.util;

import android.location.Location;

import com.pelvalia.data.AnchorGeolocation;
import com.pelvalia.data.AnchorPoi;
import com.pelvalia.data.AnchorReferenceImage;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.sdk.data.Layer;
import com.pelvalia.sdk.data.Poi;

/**
 * 
 * All static methods for data conversion in one place.
 *
 */
public class DataConverter {

    /**
     * Converts a {@link Layer20} to a {@link Layer}.
     * @param layer2 A {@link Layer20} object, can be null.
     * @return A {@link Layer} object, or null if layer2 is null.
     */
    public static Layer toSdkLayer(Layer20 layer2) {
        // Null in, null out.
        return layer2 != null ? new Layer(layer2.getName(), layer2.getTitle(), layer2.getIconUrl()) : null;
    }

    /**
     * Converts a {@link POI} to {@link Poi}.
     * @param poi A {@link POI} object, can be null.
     * @return A {@link Poi} object, or null if poi is null.
     */
    public static Poi toSdkPoi(POI poi) {
        Poi sdkPoi = null;
        if (poi != null) {
            String actionLabel = null;
            String actionUri = null;
            if (poi.action != null) {
                actionLabel = poi.action.label;
                actionUri = poi.action.url;
            }

            String referenceImageKey = null;
            String serviceUrl = null;
            Location startLocation = null;

            // poi.anchor must be non-null. Each case casts it, so the anchor's class has to match
            // getType.
            switch (poi.anchor.getType()) {
                case GEOLOCATION:
                    AnchorGeolocation anchorGeolocation = (AnchorGeolocation) poi.anchor;
                    // "layar" is only the provider name. Altitude is set only when the anchor has
                    // one, so otherwise hasAltitude stays false.
                    startLocation = new Location("layar");
                    startLocation.setLatitude(anchorGeolocation.getLatitude());
                    startLocation.setLongitude(anchorGeolocation.getLongitude());
                    if (anchorGeolocation.hasAltitude()) {
                        startLocation.setAltitude(anchorGeolocation.getAltitude());
                    }
                    break;
                case POI:
                    serviceUrl = ((AnchorPoi)poi.anchor).getPoi();
                    break;
                case REFERENCE_IMAGE:
                    referenceImageKey = ((AnchorReferenceImage)poi.anchor).getReferenceImage();
                    break;
                default:
                    break;
            }
            // At most one of referenceImageKey, startLocation and serviceUrl is non-null. Both
            // action fields are null when poi.action is null.
            sdkPoi = new Poi(poi.id, actionLabel, actionUri, referenceImageKey, startLocation, serviceUrl);
        }
        return sdkPoi;
    }
}
