/*
 * Turns detached content by whatever detector.b() gives on each update, while the fragment's
 * shared touchMode is ROTATE. b takes the mode only if it is free and content is detached. c frees
 * it only if ROTATE holds it, so ending this gesture never releases another gesture's claim.
 */
package com.pelvalia.player.ui;

/**
 * Two fingers turning on detached content: turns it about the view axis.
 */
class RotateListener implements com.a.a.a.a.c {

    private final ArFragment fragment;

    RotateListener(ArFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean b(com.a.a.a.a.b detector) {
        if (fragment.touchMode != null || !fragment.isContentDetached()) {
            return false;
        }
        fragment.touchMode = GestureMode.ROTATE;
        return true;
    }

    @Override
    public boolean a(com.a.a.a.a.b detector) {
        if (fragment.touchMode != GestureMode.ROTATE || !fragment.isContentDetached()) {
            return false;
        }
        fragment.detachResult.getFitDriver().rotate(detector.b());
        return true;
    }

    @Override
    public void c(com.a.a.a.a.b detector) {
        if (fragment.touchMode == GestureMode.ROTATE) {
            fragment.touchMode = null;
        }
    }
}
