package com.pelvalia.player.ui;

/**
 * Callbacks for tracked-image events. Only found and lost also carry the image id.
 */
public interface StatusListener {
    void onImageAdded(String path);

    void onImageFound(String imageId, String path);

    void onImageLost(String imageId, String path);

    void onImageRemoved(String path);

    void onListenersUpdated();
}
