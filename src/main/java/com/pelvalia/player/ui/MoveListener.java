/*
 * Moves detached content with a one-finger drag, holding the fragment's shared touchMode as MOVE
 * from b until c so that no other gesture listener acts in between. a hands the point from
 * detector.b() to the content's fit driver as x and y offsets, and stops acting once the content
 * is no longer detached.
 */
package com.pelvalia.player.ui;

import android.graphics.PointF;

/**
 * One finger dragging detached content: moves it along with the finger.
 */
class MoveListener implements com.a.a.a.a.g {

    private final ArFragment fragment;

    MoveListener(ArFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean b(com.a.a.a.a.f detector) {
        if (fragment.touchMode != null || !fragment.isContentDetached()) {
            return false;
        }
        fragment.touchMode = GestureMode.MOVE;
        return true;
    }

    @Override
    public boolean a(com.a.a.a.a.f detector) {
        if (fragment.touchMode != GestureMode.MOVE || !fragment.isContentDetached()) {
            return false;
        }
        PointF delta = detector.b();
        fragment.detachResult.getFitDriver().move(delta.x, delta.y);
        return true;
    }

    @Override
    public void c(com.a.a.a.a.f detector) {
        if (fragment.touchMode == GestureMode.MOVE) {
            fragment.touchMode = null;
        }
    }
}
