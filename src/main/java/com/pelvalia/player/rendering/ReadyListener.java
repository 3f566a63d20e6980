/*
 * A one-method callback the AR view polls to learn whether its content is ready.
 */
package com.pelvalia.player.rendering;

/**
 * Asked by the AR view whether its content is ready to be shown.
 */
public interface ReadyListener {

    boolean isReady();
}
