/*
 * Stands in for the native engine's video renderable peer behind
 * com.pelvalia.core.rendering.opengl.renderables.VideoRenderable's native methods: a handle per
 * renderable. The host draws nothing, so the renderables it would draw with are not kept.
 */
package com.pelvalia.engine;

import com.pelvalia.core.model.Player;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.VideoTexture;
import com.pelvalia.core.rendering.opengl.renderables.VideoRenderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoRenderable.class, isInAndroidSdk = false)
public class ShadowVideoRenderable {

    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected long alloc(Player player, VideoTexture texture, GenericShaderManager shaderManager,
            Renderable playButtonRenderable, Renderable scale3DRenderable,
            Renderable buttonBorderRenderable, Renderable previewVideoRenderable) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void setPreviewRenderable(long ptr, Renderable renderable) {
    }
}
