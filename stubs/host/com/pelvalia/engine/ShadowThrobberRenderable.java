/*
 * Stands in for the native engine's spinner peer behind
 * com.pelvalia.player.rendering.renderable.ThrobberRenderable's native methods: a handle per
 * spinner. The host draws nothing, so no picture is kept and there is no turn to reset.
 */
package com.pelvalia.engine;

import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.player.rendering.renderable.ThrobberRenderable;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ThrobberRenderable.class, isInAndroidSdk = false)
public class ShadowThrobberRenderable {

    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected long alloc(Renderable patch, float aspectScale) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void reset(long ptr) {
    }

    @Implementation
    protected void delete(long ptr) {
    }
}
