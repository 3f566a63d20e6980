package com.pelvalia.player.vision.reference;

import com.pelvalia.data.ReferenceImage;

/**
 * A layer session whose POIs hang off reference images that the tracker looks for in the camera
 * frames. Keys are the scoped keys the tracker knows the images by ("layerId_imageKey").
 */
public interface ReferenceImageSource {

    /**
     * The reference image registered under the key, or null when the layer has none.
     */
    ReferenceImage getReferenceImage(String key);

    /**
     * Address of the image the reference image was made from, or null when unknown.
     */
    String getImageUrl(String key);

    /**
     * True once the image has been downloaded and added to the tracker.
     */
    boolean isLoaded(String key);

    /**
     * Called when the tracker found the image: it is tracked from now on.
     */
    void startTracking(String key);
}
