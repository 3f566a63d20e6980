/*
 * Turns a loaded image URI into textures for every request queued under its key in the owner's
 * pending map, reusing weakly cached textures where it can. The data loader calls onData with the
 * key and URI, which runs loadTexture. Each queued TextureRequest is matched against the owner's
 * cache by key and options, then served either from the cache or from a freshly loaded
 * ImageTexture. The key's pending set is removed afterwards, and the whole pass holds the lock on
 * the owner's pending map.
 */
package com.pelvalia.player.rendering;

import android.util.Log;

import com.pelvalia.core.content.MediaType;
import com.pelvalia.core.model.TextureHandle;
import com.pelvalia.data.loader.LoadCallback;

import java.lang.ref.WeakReference;
import java.util.Set;

class ImageLoader implements LoadCallback
{
    final RenderableManager owner;

    private MediaType kind;

    public ImageLoader(final RenderableManager owner, final MediaType kind)
    {
        this.owner = owner;
        this.kind = kind;
    }

    
    public void loadTexture(final String key, final String uri)
    {
        if (kind == MediaType.IMAGE)
        {
            synchronized (owner.pendingTextures)
            {
                Set<TextureRequest> requests = owner.pendingTextures.get(key);

                for (TextureRequest request : requests)
                {
                    // Options are part of the cache key, so one image requested both with and
                    // without mipmaps yields two separate textures.
                    final TextureKey cacheKey = new TextureKey(owner, key, request.mipmap, request.repeat);
                    final TextureHandle reference = owner.getTexture(cacheKey);

                    // If the texture is already cached, hand it over
                    if (reference != null)
                    {
                        request.callback.onModelReady(reference);
                        continue;
                    }

                    // Otherwise create it and reference in the cache
                    final ImageTexture texture = new ImageTexture(uri, request.mipmap, request.repeat);
                    // A failed load is only logged, and this request's listener is never called.
                    if (!texture.load())
                    {
                        Log.d(RenderableManager.TAG, "Failed to load texture: " + key);
                        continue;
                    }

                    owner.textureCache.put(cacheKey, new WeakReference<TextureHandle>(texture));

                    request.callback.onModelReady(texture);
                }

                // Cleared only after every request in the set has been served or has failed.
                owner.pendingTextures.remove(key);
            }
        }

    }

    /*
     * Implementation of the LoadCallback interface.
     */

    @Override
    public void onData(String key, Object data)
    {
        loadTexture(key, (String)data);
    }

    @Override
    public void onError(String key)
    {
    }

}
