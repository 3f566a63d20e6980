package com.pelvalia.core.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.pelvalia.core.rendering.opengl.VideoTexture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String CLIP = "http://127.0.0.1:8765/media/clip.mp4";
    private static final String MISSING = "http://127.0.0.1:8765/media/missing.mp4";

    private final List<String> heard = new ArrayList<>();
    private MediaPlayer created;

    private final PlayerListener listener = new PlayerListener() {
        public void onStarted() { heard.add("started"); }
        public void onFailed() { heard.add("failed"); }
        public void onEnded() { heard.add("ended"); }
    };

    @Before
    public void registerMedia() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(5_000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("not found"));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created = mp);
    }

    private Player playThroughTexture(String url) {
        Player player = new Player(url);
        player.setPlayerListener(listener);
        new VideoTexture(player, false, false).play();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void playbackErrorIsHeardAsFailedThenEnded() {
        playThroughTexture(CLIP);
        shadowOf(created).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals(List.of("started", "failed", "ended"), heard);
    }

    @Test
    public void mediaThatCannotBeOpenedIsHeardAsFailed() {
        playThroughTexture(MISSING);

        assertEquals(List.of("failed"), heard);
    }
}
