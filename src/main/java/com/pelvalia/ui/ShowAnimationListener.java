/*
 * Animation callback that calls the player view's notifyShown once the show animation has ended.
 */
package com.pelvalia.ui;

import android.view.animation.Animation;

/**
 * Tells the player's state listener that the bar is shown once the show animation has ended.
 */
class ShowAnimationListener implements Animation.AnimationListener {

    final AudioPlayerView player;

    ShowAnimationListener(AudioPlayerView player) {
        this.player = player;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Called only at the end, so listeners hear of the show after the animation, not when it
        // starts.
        player.notifyShown();
    }
}
