/*
 * Cache key for textures: two keys are equal when their key strings and both the mipmap and repeat
 * flags match, and the owner plays no part in equals or hashCode.
 */
package com.pelvalia.player.rendering;

class TextureKey
{
    private final String key;
    private final boolean mipmap;
    private final boolean repeat;

    final RenderableManager owner;

    public TextureKey(final RenderableManager owner, final String key, final boolean mipmap,
        final boolean repeat)
    {
        this.owner = owner;
        this.key = key;
        this.mipmap = mipmap;
        this.repeat = repeat;
    }

    /**
     * Implement equals and hashCode so textures can be used as keys in a hashmap.
     */
    @Override
    public boolean equals(final Object object)
    {
        if (object instanceof TextureKey)
        {
            final TextureKey key = (TextureKey)object;
            return this.key.equals(key.key) && mipmap == key.mipmap && repeat == key.repeat;
        }

        return super.equals(object);
    }

    @Override
    public int hashCode()
    {
        // Each flag adds its own fixed offset, so for a key whose string hash is h, mipmap alone
        // gives h+12345 and both flags together give h+66666.
        return key.hashCode() + (mipmap ? 12345 : 0) + (repeat ? 54321 : 0);
    }
}
