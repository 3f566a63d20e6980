/*
 * Builds a renderable from a loaded URI and hands it to every listener queued under that key.
 * onData passes the key and URI to loadRenderable, which picks a factory by media kind. Image-like
 * kinds become an image renderable sized to the given width and height, and models go to the model
 * factory. A result is weakly cached, each pending listener then gets it with its stored id, and
 * the pending set is removed, all under the lock on the owner's pending map.
 */
package com.pelvalia.player.rendering;

import com.pelvalia.core.content.MediaType;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.data.loader.LoadCallback;

import java.lang.ref.WeakReference;
import java.util.Set;

class RenderableLoader implements LoadCallback
{
    final RenderableManager owner;

    private MediaType kind;

    private float width = 0;

    private float height = 0;

    public RenderableLoader(final RenderableManager owner, final MediaType kind,
        final float width, final float height)
    {
        this.owner = owner;

        this.kind = kind;
        this.width = width;
        this.height = height;
    }

    public void loadRenderable(final String key, final String uri)
    {
        Renderable renderable = null;

        switch (kind)
        {
            case IMAGE:
            case ICON:
            case GIF:
                renderable =
                    RenderableManager.createSizedImageRenderable(new ImageTexture(uri), owner.shaderManager, width, height);
                break;

            case MODEL:
                renderable = RenderableManager.createModelRenderable(uri, owner.shaderManager);
                break;

            default:
                // Do nothing
        }

        // Kinds without a factory produce null, which leaves both the cache and the pending
        // listeners untouched.
        if (renderable != null)
        {
            synchronized (owner.pendingRenderables)
            {

                owner.renderableCache.put(key, new WeakReference<Renderable>(renderable));

                Set<PendingRenderable> pendingRenderables = owner.pendingRenderables.get(key);
                for (PendingRenderable queuedRenderable : pendingRenderables)
                {
                    queuedRenderable.listener.onRenderableReady(queuedRenderable.id,
                        renderable);
                }

                owner.pendingRenderables.remove(key);
            }
        }
    }

    @Override
    public void onData(String key, Object data)
    {
        loadRenderable(key, (String)data);
    }

    @Override
    public void onError(String key)
    {
    }
}
