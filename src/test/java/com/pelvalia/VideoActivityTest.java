package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.pelvalia.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playsTheUriFullScreenFromTheGivenPosition() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/media/clip.mp4"));
        intent.putExtra(VideoActivity.EXTRA_MEDIA_TIME, 4200L);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView video = (VideoView) activity.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://127.0.0.1:8765/media/clip.mp4", shadow.getVideoURIString());

        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(4200, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLoading).getVisibility());

        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
