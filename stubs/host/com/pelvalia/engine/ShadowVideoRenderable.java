/*
 * Stands in for the native engine's video renderable peer behind
 * com.pelvalia.core.rendering.opengl.renderables.VideoRenderable's native methods: a handle
 * holding the player, texture and the renderables it draws with (play button, 3D scale, button
 * border, preview).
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

    Player player;
    VideoTexture texture;
    Renderable playButton;
    Renderable scale3D;
    Renderable buttonBorder;
    Renderable preview;

    @Implementation
    protected long alloc(Player player, VideoTexture texture, GenericShaderManager shaderManager,
            Renderable playButtonRenderable, Renderable scale3DRenderable,
            Renderable buttonBorderRenderable, Renderable previewVideoRenderable) {
        this.player = player;
        this.texture = texture;
        this.playButton = playButtonRenderable;
        this.scale3D = scale3DRenderable;
        this.buttonBorder = buttonBorderRenderable;
        this.preview = previewVideoRenderable;
        return handles.incrementAndGet();
    }

    @Implementation
    protected void setPreviewRenderable(long ptr, Renderable renderable) {
        this.preview = renderable;
    }
}
