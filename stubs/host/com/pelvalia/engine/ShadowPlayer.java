/*
 * Stands in for the native engine's media peer behind com.pelvalia.core.model.Player's native
 * methods: a handle per player and the peer's playback state. Opening succeeded starts the
 * playback, as the engine does.
 */
package com.pelvalia.engine;

import com.pelvalia.core.model.Player;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Player.class, isInAndroidSdk = false)
public class ShadowPlayer {

    enum State { IDLE, OPENING, PLAYING, STALLED, PAUSED, ENDED, FAILED, DELETED }

    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private Player player;

    State state = State.IDLE;

    @Implementation
    protected long alloc() {
        return handles.incrementAndGet();
    }

    /** Asked to play by a texture: opens the player the first time, otherwise starts it again. */
    void play() {
        switch (state) {
        case IDLE:
        case FAILED:
            state = State.OPENING;
            player.open();
            break;
        case PAUSED:
        case ENDED:
            state = State.PLAYING;
            player.play();
            break;
        default:
            break;
        }
    }

    /** Stops the picture: a playing player pauses. */
    void pause() {
        if (state == State.PLAYING || state == State.STALLED) {
            state = State.PAUSED;
            player.pause();
        }
    }

    @Implementation
    protected void playerOpeningSucceeded(long ptr) {
        if (state == State.OPENING) {
            state = State.PLAYING;
            player.play();
        }
    }

    @Implementation
    protected void playerOpeningFailed(long ptr) {
        state = State.FAILED;
    }

    @Implementation
    protected void playerEnded(long ptr) {
        if (state != State.FAILED) {
            state = State.ENDED;
        }
    }

    @Implementation
    protected void playerFailed(long ptr) {
        state = State.FAILED;
    }

    @Implementation
    protected void playerStalled(long ptr) {
        if (state == State.PLAYING) {
            state = State.STALLED;
        }
    }

    @Implementation
    protected void playerResumed(long ptr) {
        if (state == State.STALLED) {
            state = State.PLAYING;
        }
    }

    @Implementation
    protected void delete(long ptr) {
        state = State.DELETED;
    }
}
