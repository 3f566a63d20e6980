package com.pelvalia.core.model;

/**
 * Receives playback state changes from Player.
 */
public interface PlayerListener {
    /**
     * Indicates the playback of a video started.
     */
    void onStarted();
    /**
     * Called when opening fails or playback reports an error.
     */
    void onFailed();
    void onEnded();
}
