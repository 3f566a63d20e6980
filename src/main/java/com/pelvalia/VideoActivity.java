/*
 * Plays one video in a VideoView with standard media controls. onCreate sets up the window and
 * hands the URI to the view, onPrepared runs once the media is ready and hides the loading
 * indicator, seeks and starts playback, and onCompletion closes the screen.
 */
package com.pelvalia;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvalia.player.R;

/**
 * Plays the video URI of its intent full screen, from the position in milliseconds given by
 * {@link #EXTRA_MEDIA_TIME} (from the start without it). The screen closes when the video ends.
 */
public class VideoActivity extends Activity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** Playback position to start from, in milliseconds (long). */
    public static final String EXTRA_MEDIA_TIME = "com.pelvalia.extra.MEDIA_TIME";

    private VideoView videoView;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layar_activity_video);
        progress = findViewById(R.id.progressLoading);
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(getIntent().getData());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progress.setVisibility(View.GONE);
        // Without the extra, or with 0 or less, playback starts at the beginning; seekTo takes int
        // milliseconds, hence the cast below.
        long time = getIntent().getLongExtra(EXTRA_MEDIA_TIME, 0);
        if (time > 0) {
            videoView.seekTo((int) time);
        }
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }
}
