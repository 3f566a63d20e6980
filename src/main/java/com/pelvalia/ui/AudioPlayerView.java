/*
 * Inline audio player panel. loadMedia tears down any earlier playback and hands the intent's data
 * URI to a MediaLoaderTask, showing a buffering indicator and a disabled, indeterminate timeline
 * in the meantime. The package-visible fields are shared with the listener and runnable objects
 * created here, each of which holds a reference to this view. show and hide change visibility, run
 * an animation when one is set, and report to the optional PlayerStateListener.
 */
package com.pelvalia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.player.R;

public class AudioPlayerView extends LinearLayout {

    /**
     * Null whenever no media is held; reset and loadMedia stop it, release it and set it back to
     * null.
     */
    MediaPlayer mediaPlayer = null;
    ImageView playButton;
    private View closeButton;
    SeekBar timeline;
    TextView durationText;
    /**
     * Set back to 0 at the start of every loadMedia.
     */
    int position = 0;
    ProgressBar bufferingIndicator;
    
    private Animation showAnimation;
    private Animation hideAnimation;

    boolean prepared;

    private PlayerStateListener stateListener;
    
    private MediaLoaderTask mediaLoader;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layar_view_audio, this);
    }

    /**
     * Posted to this view; loadMedia removes its pending posts before it releases the player.
     */
    Runnable progressRunnable = new ProgressRunnable(this);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bufferingIndicator = (ProgressBar) findViewById(R.id.bufferingIndicator);
        bufferingIndicator.setVisibility(View.GONE);
        playButton = (ImageView) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new PlayClickListener(this));
        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new CloseClickListener(this));
        timeline = (SeekBar) findViewById(R.id.timeline);
        timeline.setOnSeekBarChangeListener(new AudioSeekListener(this));
        durationText = (TextView) findViewById(R.id.duration);
    }

    public void setStateListener(PlayerStateListener listener) {
        this.stateListener = listener;
    }
    
    public void hide() {
        // Acts only while the view is visible, so a second call while hidden neither animates nor
        // notifies.
        if (getVisibility() == View.VISIBLE) {
            // Skip the animation if we have no hideAnimation
            if (hideAnimation == null) {
                setVisibility(View.GONE);
                notifyHidden();
            } else {
                // With an animation, the rest of hiding is left to the HideAnimationListener
                // attached here.
                hideAnimation.setAnimationListener(new HideAnimationListener(this));
                startAnimation(hideAnimation);
            }
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.layar_btn_player_play_x);
        }
    }

    public void reset() {
        // Teardown order: abort loading, stop and release the player, drop the task's link to this
        // view, then hide.
        if (mediaLoader != null) {
            mediaLoader.abort();
        }
        if (mediaPlayer != null) {
            stopPlayer(mediaPlayer);
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
        }
        if (mediaLoader != null) {
            Log.w("AudioView", "mediaLoader is not null - killing");
            // Clears the task's back reference to this view before the task itself is forgotten.
            mediaLoader.playerView = null;
            mediaLoader = null;
        }
        hide();
    }

    /**
     * Loads and plays the media of the given intent's data URI.
     */
    public void loadMedia(Intent intent, Activity activity) {
        // Only an unfinished task is aborted; a finished one is simply replaced below.
        if (mediaLoader != null && mediaLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mediaLoader.abort();
        }

        // Reset first
        position = 0;
        if (mediaPlayer != null) {
            // Pending progress posts are removed before release, so none of them runs once the old
            // player is gone.
            removeCallbacks(progressRunnable);
            stopPlayer(mediaPlayer);
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
        }
        timeline.setEnabled(false);
        timeline.setIndeterminate(true);
        timeline.setProgress(0);
        durationText.setText("  ");
        playButton.setVisibility(View.GONE);
        bufferingIndicator.setVisibility(View.VISIBLE);
        // The pause icon is set while the button is hidden, so the button shows pause when it
        // becomes visible again.
        playButton.setImageResource(R.drawable.layar_btn_player_pause_x);
        mediaLoader = new MediaLoaderTask(this, activity);
        // intent.getData() is the URI the task loads; it is null for an intent that carries no
        // data.
        mediaLoader.execute(intent.getData());
        // Visibility is set directly rather than through show, so no show animation runs and the
        // state listener is not told.
        setVisibility(View.VISIBLE);
    }

    void seekTo(int progress) {
        if (mediaPlayer != null) {
            try {
                playButton.setVisibility(View.GONE);
                bufferingIndicator.setVisibility(View.VISIBLE);
                // MediaPlayer.seekTo takes milliseconds, so timeline progress must use that unit
                // too; an IllegalStateException from a player that cannot seek is ignored.
                mediaPlayer.seekTo(progress);
            } catch (IllegalStateException e) {
            }
        }
    }

    private static void stopPlayer(MediaPlayer mp) {
        try {
            // stop throws IllegalStateException in states where stopping isn't allowed; swallowing
            // it lets teardown go on to release.
            mp.stop();
        } catch (IllegalStateException e) {
        }
    }

    private static void releasePlayer(MediaPlayer mp) {
        try {
            // Any exception from release is ignored, so callers still reach the line that clears
            // their reference.
            mp.release();
        } catch (Exception e) {
        }
    }
    
    final void notifyShown() {
        if (stateListener != null) stateListener.onShown();
    }
    
    final void notifyHidden() {
        if (stateListener != null) stateListener.onHidden();
    }

    public void show() {
        // Acts only when the view is not visible; the view becomes visible before any animation
        // starts.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            // Skip the animation if we have no showAnimation
            if (showAnimation == null) {
                notifyShown();
            } else {
                showAnimation.setAnimationListener(new ShowAnimationListener(this));
                startAnimation(showAnimation);
            }
        }
    }
}
