package com.pelvalia.player.rendering;

/**
 * One waiting texture request. Its mipmap and repeat flags become part of the texture cache key.
 */
class TextureRequest
{
    /*
     * A pending texture request: the listener to notify and the texture options.
     */

    final ModelListener callback;

    final boolean mipmap;

    final boolean repeat;

    public TextureRequest(final ModelListener callback, final boolean mipmap,
        final boolean repeat)
    {
        this.callback = callback;
        this.mipmap = mipmap;
        this.repeat = repeat;
    }
}
