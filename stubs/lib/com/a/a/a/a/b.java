/*
 * Stand-in for the obfuscated third-party class com.a.a.a.a.b (not available): a rotate gesture
 * detector. Two fingers that turn about each other by more than a few degrees start a rotation; its
 * steps report the angle turned (counter-clockwise on screen positive) to the listener c.
 */
package com.a.a.a.a;

import android.content.Context;
import android.view.MotionEvent;

public class b {

    private static final float START_DEGREES = 5f;

    private final c listener;
    private boolean inProgress;
    private float startAngle;
    private float prevAngle;
    private float delta;

    public b(Context context, c listener) {
        this.listener = listener;
    }

    /**
     * Feeds a touch event; true while a rotation is in progress.
     */
    public boolean a(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = prevAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                float angle = angle(event);
                if (!inProgress) {
                    if (Math.abs(difference(startAngle, angle)) > START_DEGREES) {
                        prevAngle = angle;
                        inProgress = listener.b(this);
                    }
                } else {
                    delta = difference(prevAngle, angle);
                    if (listener.a(this)) {
                        prevAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.c(this);
                    inProgress = false;
                }
                break;
        }
        return inProgress;
    }

    /**
     * Degrees turned since the last used step, counter-clockwise on screen positive.
     */
    public float b() {
        return delta;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /** from - to, in (-180, 180]; screen y points down, so a counter-clockwise turn lowers the angle. */
    private static float difference(float from, float to) {
        float d = from - to;
        while (d > 180f) {
            d -= 360f;
        }
        while (d <= -180f) {
            d += 360f;
        }
        return d;
    }
}
