/*
 * Close button handler that calls the audio player view's reset on every tap.
 */
package com.pelvalia.ui;

import android.view.View;

/**
 * The close button: stops the playback and hides the bar.
 */
class CloseClickListener implements View.OnClickListener {

    final AudioPlayerView player;

    CloseClickListener(AudioPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        player.reset();
    }
}
