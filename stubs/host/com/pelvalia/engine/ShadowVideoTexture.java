/*
 * Stands in for the native engine's video texture peer behind
 * com.pelvalia.core.rendering.opengl.VideoTexture's native methods: a handle, and play/reset passed
 * on to its player's peer. The host draws no frames, so their size, split alpha and matrix are not
 * kept.
 */
package com.pelvalia.engine;

import com.pelvalia.core.model.Player;
import com.pelvalia.core.rendering.opengl.VideoTexture;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = VideoTexture.class, isInAndroidSdk = false)
public class ShadowVideoTexture {

    private static final AtomicLong handles = new AtomicLong();

    private Player player;
    boolean destroyed;

    @Implementation
    protected long alloc(Player player, boolean planar, boolean splitAlpha) {
        this.player = player;
        return handles.incrementAndGet();
    }

    @Implementation
    protected void play(long ptr) {
        if (!destroyed) {
            ((ShadowPlayer) Shadow.extract(player)).play();
        }
    }

    @Implementation
    protected void reset(long ptr) {
        ((ShadowPlayer) Shadow.extract(player)).pause();
    }

    @Implementation
    protected void setSize(long ptr, int width, int height) {
    }

    @Implementation
    protected void setSplitAlpha(long ptr, boolean splitAlpha) {
    }

    @Implementation
    protected void setTextureMatrix(long ptr, float[] matrix) {
    }

    @Implementation
    protected void destroy(long ptr) {
        destroyed = true;
    }

    @Implementation
    protected void delete(long ptr) {
        destroyed = true;
    }
}
