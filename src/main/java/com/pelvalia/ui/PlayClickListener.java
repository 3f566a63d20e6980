/*
 * Play button handler that toggles between pause and resume on the AudioPlayerView.
 */
package com.pelvalia.ui;

import android.view.View;

import com.pelvalia.player.R;

/**
 * The play button: pauses a playing player, otherwise starts it and the timeline updates. Does
 * nothing until the media is loaded.
 */
class PlayClickListener implements View.OnClickListener {

    final AudioPlayerView player;

    PlayClickListener(AudioPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until MediaLoaderTask has handed over a prepared player.
        if (player.mediaPlayer == null || !player.prepared) {
            return;
        }
        if (player.mediaPlayer.isPlaying()) {
            player.pause();
        } else {
            player.mediaPlayer.start();
            player.playButton.setImageResource(R.drawable.layar_btn_player_pause_x);
            // Removing first keeps a single update loop, so two taps in a row do not start two
            // timelines.
            player.removeCallbacks(player.progressRunnable);
            player.post(player.progressRunnable);
        }
    }
}
