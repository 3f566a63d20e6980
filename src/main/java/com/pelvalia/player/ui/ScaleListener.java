/*
 * Scales detached content while it holds the fragment's shared touchMode as SCALE, from
 * onScaleBegin until onScaleEnd.
 */
package com.pelvalia.player.ui;

import android.view.ScaleGestureDetector;

/**
 * Pinch gesture on detached content: scales it.
 */
class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final ArFragment fragment;

    ScaleListener(ArFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // the first gesture that begins owns the touches until it ends
        if (fragment.touchMode != null || !fragment.isContentDetached()) {
            return false;
        }
        fragment.touchMode = GestureMode.SCALE;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (fragment.touchMode != GestureMode.SCALE || !fragment.isContentDetached()) {
            // Returning false keeps the detector's previous span as the base, so factors from a
            // blocked gesture do not build up.
            return false;
        }
        // getScaleFactor is the span ratio since the previous scale event, so each call applies a
        // small step: fingers moving from 200 to 210 pixels apart scale the content by 1.05.
        fragment.detachResult.getFitDriver().scale(detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (fragment.touchMode == GestureMode.SCALE) {
            fragment.touchMode = null;
        }
    }
}
