/*
 * Turns a finished user drag on the timeline into a single seekTo using the last dragged progress;
 * progress changes that don't come from the user are ignored.
 */
package com.pelvalia.ui;

import android.widget.SeekBar;

class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {

    final AudioPlayerView player;
    private boolean dragging;
    private int lastProgress;

    AudioSeekListener(AudioPlayerView player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            dragging = true;
            lastProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A touch with no movement leaves dragging false, so releasing it doesn't seek.
        dragging = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (dragging) {
            player.seekTo(lastProgress);
        }
    }
}
