/*
 * Stand-in for the obfuscated third-party class com.a.a.a.a.f (not available): a move gesture
 * detector. One finger that moves further than the touch slop starts a move; its steps report the
 * distance moved (pixels) to the listener g. A second finger ends the move.
 */
package com.a.a.a.a;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class f {

    private final g listener;
    private final int slop;
    private boolean down;
    private boolean inProgress;
    private float prevX;
    private float prevY;
    private final PointF delta = new PointF();

    public f(Context context, g listener) {
        this.listener = listener;
        this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Feeds a touch event; true while a move is in progress.
     */
    public boolean a(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                prevX = event.getX();
                prevY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!down) {
                    break;
                }
                float dx = event.getX() - prevX;
                float dy = event.getY() - prevY;
                if (!inProgress) {
                    if (Math.hypot(dx, dy) > slop) {
                        prevX = event.getX();
                        prevY = event.getY();
                        inProgress = listener.b(this);
                    }
                } else {
                    delta.set(dx, dy);
                    if (listener.a(this)) {
                        prevX = event.getX();
                        prevY = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                down = false;
                if (inProgress) {
                    listener.c(this);
                    inProgress = false;
                }
                break;
        }
        return inProgress;
    }

    /**
     * Distance in pixels since the last used step.
     */
    public PointF b() {
        return delta;
    }
}
