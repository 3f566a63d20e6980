package com.pelvalia.player.rendering;

import com.pelvalia.core.rendering.Renderable;

/**
 * A renderable that shows a preview picture until its own content plays.
 */
public interface PreviewTarget extends Renderable {
}
