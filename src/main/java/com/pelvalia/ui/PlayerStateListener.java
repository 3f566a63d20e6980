/*
 * Callbacks for the audio player bar becoming shown or hidden.
 */
package com.pelvalia.ui;

/**
 * Hears when an {@link AudioPlayerView} has been shown or hidden, after its animation if it has one.
 */
public interface PlayerStateListener {

    void onShown();

    void onHidden();
}
