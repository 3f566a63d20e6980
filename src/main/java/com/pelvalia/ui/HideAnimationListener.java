/*
 * Animation callback that hides the audio player view when its hide animation has ended and then
 * calls notifyHidden.
 */
package com.pelvalia.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the bar once the hide animation has ended, then tells the player's state listener.
 */
class HideAnimationListener implements Animation.AnimationListener {

    final AudioPlayerView player;

    HideAnimationListener(AudioPlayerView player) {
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
        // The view stays visible while the animation plays and is set to GONE only here. Listeners
        // therefore hear of the hide after the bar is gone.
        player.setVisibility(View.GONE);
        player.notifyHidden();
    }
}
