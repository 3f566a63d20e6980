/*
 * Logs the opening and closing of a per-layer session and, as a status listener, each
 * tracked-image event tagged with the current layer name. startSession must be called when the
 * layer changes so that later events carry the right name. Before the first call, and after a
 * null, events carry a null layer.
 */
package com.pelvalia.localytics;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.ui.StatusListener;

/**
 * Analytics session of the layer shown in AR: logs its start and the tracked-image events it
 * hears as a status listener.
 */
public class AnalyticsSession implements StatusListener {

    private String layerName;

    /**
     * Starts a session for the layer; null ends the current one.
     */
    public void startSession(Layer20 layer) {
        // Closing first means that starting the same layer twice logs a close and then a fresh
        // open.
        if (layerName != null) {
            AnalyticsHelper.log("Session closed", "layer", layerName);
        }
        // A layer without a name also ends the session without opening a new one.
        layerName = layer != null ? layer.getName() : null;
        if (layerName != null) {
            AnalyticsHelper.log("Session opened", "layer", layerName);
        }
    }

    @Override
    public void onImageAdded(String imageId) {
        AnalyticsHelper.log("Image added", "layer", layerName, "image", imageId);
    }

    @Override
    public void onImageFound(String imageId, String data) {
        AnalyticsHelper.log("Image found", "layer", layerName, "image", imageId, "data", data);
    }

    @Override
    public void onImageLost(String imageId, String data) {
        AnalyticsHelper.log("Image lost", "layer", layerName, "image", imageId, "data", data);
    }

    @Override
    public void onImageRemoved(String imageId) {
        AnalyticsHelper.log("Image removed", "layer", layerName, "image", imageId);
    }

    @Override
    public void onListenersUpdated() {
        AnalyticsHelper.log("Content updated", "layer", layerName);
    }
}
