/*
 * Turns a two-finger gesture into tilts of detached content, sharing the fragment's touchMode
 * field with the move, rotate and scale listeners. b claims touchMode as SHOVE only when no
 * gesture holds it and content is detached. a tilts only while SHOVE holds, and c releases the
 * mode only if SHOVE has it.
 */
package com.pelvalia.player.ui;

/**
 * Two-finger vertical drag (shove) on detached content: tilts it, a drag over the full screen
 * height tilting it by 90 degrees.
 */
class DragListener implements com.a.a.a.a.e {

    private final ArFragment fragment;

    DragListener(ArFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean b(com.a.a.a.a.d detector) {
        if (fragment.touchMode != null || !fragment.isContentDetached()) {
            return false;
        }
        fragment.touchMode = GestureMode.SHOVE;
        return true;
    }

    @Override
    public boolean a(com.a.a.a.a.d detector) {
        if (fragment.touchMode != GestureMode.SHOVE || !fragment.isContentDetached()) {
            return false;
        }
        int height = fragment.getResources().getDisplayMetrics().heightPixels;
        // The value is scaled by 90 over the screen height in pixels: on a screen 1920 pixels
        // high, 480 gives a tilt of 22.5.
        fragment.detachResult.getFitDriver().tilt(detector.b() * 90f / height);
        return true;
    }

    @Override
    public void c(com.a.a.a.a.d detector) {
        if (fragment.touchMode == GestureMode.SHOVE) {
            fragment.touchMode = null;
        }
    }
}
