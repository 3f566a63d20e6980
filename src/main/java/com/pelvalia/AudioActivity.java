/*
 * Hosts an AudioPlayerView as a whole screen. onCreate rewrites the intent's URI when needed and
 * hands the intent to the view, the view's state callbacks decide when the activity ends, and
 * pause and destroy are passed down to the view.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvalia.player.R;
import com.pelvalia.ui.AudioPlayerView;
import com.pelvalia.ui.PlayerStateListener;

/**
 * Plays the audio URI of its intent in an audio bar on a screen of its own; an "audio://" URI is
 * played over http. Closing the bar closes the screen.
 */
public class AudioActivity extends Activity implements PlayerStateListener {

    private AudioPlayerView player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_activity_audio);
        player = (AudioPlayerView) findViewById(R.id.audio_view);
        player.setStateListener(this);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null && "audio".equalsIgnoreCase(uri.getScheme())) {
            intent.setData(Uri.parse(uri.toString().replaceFirst("(?i)audio://", "http://")));
        }
        player.loadMedia(intent, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before reset so that this activity gets no state callbacks
        // while it is being destroyed.
        player.setStateListener(null);
        player.reset();
        super.onDestroy();
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
        finish();
    }
}
