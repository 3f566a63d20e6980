/*
 * Wraps the session now shown. getLayerInfo builds a new LayerInfo on every call, so compare the
 * layers they hold rather than the wrappers.
 */
package com.pelvalia.player.events;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.session.LayerSession;

/**
 * The session shown changed (posted sticky); the session is null when none is shown.
 */
public class LayerChangedEvent {
    private final LayerSession session;

    public LayerChangedEvent(LayerSession session) {
        this.session = session;
    }

    public LayerSession getSession() {
        return session;
    }

    /**
     * The session's layer, or null while there is no session or its layer is not known.
     */
    public LayerInfo getLayerInfo() {
        // A null session and a session with a null layer both give null.
        Layer20 layer = session != null ? session.getLayer() : null;
        return layer != null ? new LayerInfo(layer) : null;
    }
}
