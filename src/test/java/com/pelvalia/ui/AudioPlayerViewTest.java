/*
 * Drives AudioPlayerView inside a Robolectric-built AudioActivity, with Robolectric's
 * ShadowMediaPlayer answering for the media sources registered before each test. The first test
 * opens a working stream and checks the duration display and progress ticks. It then pauses and
 * resumes through the play button, seeks through the timeline's listener and closes. The second
 * test opens a failing address and expects no player, an error dialog and a close button that
 * still works.
 */
package com.pelvalia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.AudioActivity;
import com.pelvalia.player.R;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The audio bar. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerViewTest {

    @Before
    public void registerMedia() {
        // Runs every AsyncTask on the calling thread, so any task the view starts finishes during
        // the test's own calls instead of racing them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(90_000, 0) is a 90-second track with no preparation delay, which is where the
        // expected timeline max of 90000 and the text 1:30 come from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/tune.mp3"), new ShadowMediaPlayer.MediaInfo(90_000, 0));
        // Setting this data source throws the IOException, which drives the error path of the
        // second test.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/gone.mp3"), new IOException("not found"));
    }

    private static AudioPlayerView open(String uri) {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        // Idling the main looper runs the work that setup posted, so the view is already prepared
        // and playing when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (AudioPlayerView) activity.findViewById(R.id.audio_view);
    }

    @Test
    public void loadsPlaysPausesSeeksAndCloses() {
        // The audio scheme must reach the player as the http address registered above, or the fake
        // player would find no media info and nothing would play.
        AudioPlayerView view = open("audio://127.0.0.1:8765/tune.mp3");
        assertTrue(view.mediaPlayer.isPlaying());
        assertEquals(90_000, view.timeline.getMax());
        assertEquals("1:30", view.durationText.getText().toString());
        assertEquals(View.GONE, view.bufferingIndicator.getVisibility());
        // Three seconds of fake time let the progress updates run; 2000 is a loose floor, so the
        // update interval need not be known.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view.timeline.getProgress() >= 2000);

        view.playButton.performClick();
        assertFalse(view.mediaPlayer.isPlaying());
        view.playButton.performClick();
        assertTrue(view.mediaPlayer.isPlaying());

        // Replays a drag in its real order: start tracking, a user-made change to 60 s, stop; the
        // indicator must show until the looper runs the seek's completion.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(view.timeline).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(view.timeline);
        seek.onProgressChanged(view.timeline, 60_000, true);
        seek.onStopTrackingTouch(view.timeline);
        assertEquals(View.VISIBLE, view.bufferingIndicator.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.playButton.getVisibility());
        assertTrue(view.timeline.getProgress() >= 60_000);

        view.findViewById(R.id.btnClose).performClick();
        assertEquals(View.GONE, view.getVisibility());
        // Closing must release the player, clear the field, hide the bar and finish the hosting
        // activity.
        assertNull(view.mediaPlayer);
        assertTrue(((AudioActivity) view.getContext()).isFinishing());
    }

    @Test
    public void brokenUriShowsTheAudioErrorAndLeavesTheBarUsable() {
        AudioPlayerView view = open("http://127.0.0.1:8765/gone.mp3");
        assertNull(view.mediaPlayer);
        assertEquals(View.VISIBLE, view.playButton.getVisibility());
        // The error appears as a dialog whose message view holds the text of R.string.audio_error.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(view.getContext().getString(R.string.audio_error), message.getText().toString());
        view.findViewById(R.id.btnClose).performClick();
        assertEquals(View.GONE, view.getVisibility());
    }
}
