/*
 * Robolectric tests of VideoRenderable's tap detection and of the order in which a Player's
 * listener hears start, failure and end when played through VideoTexture. Media come from
 * ShadowMediaPlayer: one clip URL is registered as playable and a variant of it as failing to
 * open.
 */
package com.pelvalia.core.rendering.opengl.renderables;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import com.pelvalia.core.model.Player;
import com.pelvalia.core.model.PlayerListener;
import com.pelvalia.core.rendering.opengl.VideoTexture;
import com.pelvalia.data.POI;
import com.pelvalia.player.rendering.RenderableManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderableTest {

    private static final String CLIP = "http://127.0.0.1:8765/clip.mp4";

    @Before
    public void registerMedia() {
        // The plain clip has a 5000 ms duration and no preparation delay; the ?gone variant throws
        // an IOException when set as the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(5_000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(CLIP + "?gone"), new IOException("not found"));
    }

    private static boolean touch(VideoRenderable video, int action, float x) {
        // Builds an event at the given x with y fixed at 50 and returns what handleTouch reports,
        // which on ACTION_UP tells whether the gesture counted as a tap.
        return video.handleTouch(MotionEvent.obtain(0, 0, action, x, 50, 0), null);
    }

    @Test
    public void aTouchThatMovesOverTenPixelsIsNoTap() {
        Context context = RuntimeEnvironment.getApplication();
        VideoRenderable video = new VideoRenderable(context, new POI(), CLIP, new RenderableManager(context, null, null), null);
        touch(video, MotionEvent.ACTION_DOWN, 100);
        touch(video, MotionEvent.ACTION_MOVE, 111);
        // A move of 11 pixels from the press rules out the tap.
        assertFalse(touch(video, MotionEvent.ACTION_UP, 111));
        touch(video, MotionEvent.ACTION_DOWN, 100);
        touch(video, MotionEvent.ACTION_MOVE, 110);
        // A move of exactly 10 pixels still counts as a tap, so only a move of more than 10 rules
        // it out.
        assertTrue(touch(video, MotionEvent.ACTION_UP, 110));
    }

    @Test
    public void playerListenerHearsFailuresAndTheEndInOrder() {
        List<String> heard = new ArrayList<String>();
        List<MediaPlayer> made = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer the shadow creates, so the first clip's player can still be
        // reached after both loops.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(mp));
        for (String url : new String[] {CLIP, CLIP + "?gone"}) {
            Player player = new Player(url);
            player.setPlayerListener(new PlayerListener() {
                public void onStarted() { heard.add("started"); }
                public void onFailed() { heard.add("failed"); }
                public void onEnded() { heard.add("ended"); }
            });
            new VideoTexture(player, false, false).play();
            // Runs the callbacks posted to the main looper, so each play() settles before the next
            // URL starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reports a playback error on the first, playable clip after the second clip has already
        // failed.
        shadowOf(made.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // the second url fails to open; then the first one's playback fails and ends
        assertEquals(List.of("started", "failed", "failed", "ended"), heard);
    }
}
