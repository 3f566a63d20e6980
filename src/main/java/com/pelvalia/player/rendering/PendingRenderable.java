/*
 * Pairs a listener with the id it gets back in onRenderableReady, e.g. 1 for a video's preview
 * picture.
 */
package com.pelvalia.player.rendering;

/**
 * A listener waiting for the renderable of a key, with the value it gets back with it.
 */
class PendingRenderable {

    final RenderableListener listener;

    final int id;

    /**
     * There is no equals or hashCode, so every request is its own entry in a pending set.
     */
    PendingRenderable(RenderableListener listener, int id) {
        this.listener = listener;
        this.id = id;
    }
}
