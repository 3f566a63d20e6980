package com.pelvalia.player.ui;

/**
 * Callbacks for tracked-image events: reference images are added and removed, QR codes are found
 * and lost (these two also carry the code's data).
 */
public interface StatusListener {
    void onImageAdded(String imageId);

    void onImageFound(String imageId, String data);

    void onImageLost(String imageId, String data);

    void onImageRemoved(String imageId);

    void onListenersUpdated();
}
