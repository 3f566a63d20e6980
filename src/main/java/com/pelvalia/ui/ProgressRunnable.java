/*
 * Self-rescheduling task posted on AudioPlayerView that copies the player's position into the
 * view's position field and timeline.
 */
package com.pelvalia.ui;

/**
 * Moves the timeline to the player's position, and runs again a second later while the player
 * plays.
 */
class ProgressRunnable implements Runnable {

    /** Time between two timeline updates, in milliseconds. */
    private static final int INTERVAL = 1000;

    final AudioPlayerView player;

    ProgressRunnable(AudioPlayerView player) {
        this.player = player;
    }

    @Override
    public void run() {
        // A reset or unprepared view ends the loop without rescheduling.
        if (player.mediaPlayer == null || !player.prepared) {
            return;
        }
        player.position = player.mediaPlayer.getCurrentPosition();
        player.timeline.setProgress(player.position);
        // A paused or finished player is not rescheduled, so the loop ends by itself.
        // PlayClickListener posts it again on resume.
        if (player.mediaPlayer.isPlaying()) {
            player.postDelayed(this, INTERVAL);
        }
    }
}
