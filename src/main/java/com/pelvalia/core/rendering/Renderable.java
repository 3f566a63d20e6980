/*
 * The contract between a node and what it draws: touch handling with a flag saying whether it is
 * supported, and a reset of GL state.
 */
package com.pelvalia.core.rendering;

import android.view.MotionEvent;

/**
 * Something a node draws. Touches reach it only when it supports them.
 */
public interface Renderable {
    public boolean handleTouch(MotionEvent event, PickResult result);

    public boolean isTouchSupported();

    /**
     * Drops state that belongs to the GL context, so it is built again on the next draw.
     */
    public void reset();
}
