package com.pelvalia.player.rendering;

import com.pelvalia.core.model.TextureHandle;

/**
 * Called with the texture handle once a requested texture exists, whether it came from the cache
 * or was newly loaded.
 */
public interface ModelListener
{
    /**
     * Called when the requested texture is available.
     */
    public void onModelReady(final TextureHandle reference);
}
