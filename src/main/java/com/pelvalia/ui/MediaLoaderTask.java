/*
 * Loads audio for AudioPlayerView on a background thread. doInBackground prepares a MediaPlayer.
 * onPostExecute hands it to the view, sets the timeline and duration, starts playback and posts
 * the view's ProgressRunnable. A failed load shows an error dialog instead. abort cancels the
 * task, and a reset view clears playerView; either way the prepared player is released instead of
 * used. After hand-off the task stays the player's completion and seek listener and updates the
 * view from those callbacks.
 */
package com.pelvalia.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.pelvalia.player.R;

import java.util.concurrent.TimeUnit;

/**
 * Prepares a MediaPlayer for the given URI off the main thread, then hands it to the player view
 * and starts the playback. An aborted task, or one whose view was reset, releases its player
 * instead. A URI that fails to load shows the audio error.
 */
class MediaLoaderTask extends AsyncTask<Uri, Void, MediaPlayer>
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "AudioView";

    /** Cleared by AudioPlayerView.reset, after which the result is dropped. */
    AudioPlayerView playerView;
    /**
     * Used both as the data source context and to build the error dialog.
     */
    final Activity activity;

    MediaLoaderTask(AudioPlayerView playerView, Activity activity) {
        this.playerView = playerView;
        this.activity = activity;
    }

    /**
     * Stops the task: a player that is still being prepared is released when it is ready.
     */
    void abort() {
        cancel(false);
    }

    @Override
    protected MediaPlayer doInBackground(Uri... uris) {
        // The prepare call blocks, which is why it runs off the main thread.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(activity, uris[0]);
            mp.prepare();
            return mp;
        } catch (Exception e) {
            Log.e(TAG, "Failed to load " + uris[0], e);
            mp.release();
            return null;
        }
    }

    @Override
    protected void onCancelled(MediaPlayer mp) {
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    protected void onPostExecute(MediaPlayer mp) {
        // Read once into a local, so one null check covers the rest of the method.
        AudioPlayerView view = playerView;
        if (view == null) {
            onCancelled(mp);
            return;
        }
        // The buffering indicator is swapped for the play button on success and on failure alike.
        view.bufferingIndicator.setVisibility(View.GONE);
        view.playButton.setVisibility(View.VISIBLE);
        view.timeline.setIndeterminate(false);
        if (mp == null) {
            view.prepared = false;
            view.playButton.setImageResource(R.drawable.layar_btn_player_play_x);
            DialogParams p = new DialogParams();
            p.titleResId = R.string.audio_error_title;
            p.message = activity.getString(R.string.audio_error);
            p.positiveButtonResId = android.R.string.ok;
            p.create(activity).show();
            return;
        }
        // Example: 125000 ms gives toMinutes 2 and 125 % 60 = 5 seconds, shown as "2:05".
        int duration = mp.getDuration();
        mp.setOnCompletionListener(this);
        mp.setOnSeekCompleteListener(this);
        view.mediaPlayer = mp;
        view.prepared = true;
        view.timeline.setMax(duration);
        view.timeline.setEnabled(true);
        view.durationText.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) % 60));
        mp.start();
        // Starts the once-a-second timeline updates that ProgressRunnable reschedules while
        // playing.
        view.post(view.progressRunnable);
    }

    /**
     * The end of the media: the timeline goes back to the start and the button shows play.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Skipped once the view has been reset.
        if (playerView != null) {
            playerView.position = 0;
            playerView.timeline.setProgress(0);
            playerView.playButton.setImageResource(R.drawable.layar_btn_player_play_x);
        }
    }

    /**
     * A seek has ended: the play button replaces the buffering indicator again.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (playerView != null) {
            playerView.bufferingIndicator.setVisibility(View.GONE);
            playerView.playButton.setVisibility(View.VISIBLE);
            // The timeline is moved to where the player actually landed, which may differ from the
            // position requested.
            playerView.position = mp.getCurrentPosition();
            playerView.timeline.setProgress(playerView.position);
        }
    }
}
