package com.pelvalia.player.rendering;

import com.pelvalia.core.rendering.Renderable;

/**
 * Called once for each queued request when the renderable for its key has been created.
 */
public interface RenderableListener
{
    /**
     * Called when a requested renderable has been created.
     * 
     * @param id the id stored with the request
     * @param renderable the loaded object
     */
    void onRenderableReady(int id, Renderable renderable);
}
