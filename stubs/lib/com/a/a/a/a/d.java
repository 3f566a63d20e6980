/*
 * Stand-in for the obfuscated third-party class com.a.a.a.a.d (not available): a shove gesture
 * detector. Two fingers side by side that both move up or both move down start a shove; its steps
 * report the vertical distance moved (pixels, down positive) to the listener e.
 */
package com.a.a.a.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class d {

    private final e listener;
    private final int slop;
    private boolean inProgress;
    private float prevY0;
    private float prevY1;
    private float delta;

    public d(Context context, e listener) {
        this.listener = listener;
        this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Feeds a touch event; true while a shove is in progress.
     */
    public boolean a(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    prevY0 = event.getY(0);
                    prevY1 = event.getY(1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                float dy0 = event.getY(0) - prevY0;
                float dy1 = event.getY(1) - prevY1;
                if (!inProgress) {
                    boolean sideBySide = Math.abs(event.getX(1) - event.getX(0)) > Math.abs(event.getY(1) - event.getY(0));
                    if (sideBySide && dy0 * dy1 > 0 && Math.min(Math.abs(dy0), Math.abs(dy1)) > slop) {
                        prevY0 = event.getY(0);
                        prevY1 = event.getY(1);
                        inProgress = listener.b(this);
                    }
                } else {
                    delta = (dy0 + dy1) / 2f;
                    if (listener.a(this)) {
                        prevY0 = event.getY(0);
                        prevY1 = event.getY(1);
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
     * Vertical distance in pixels since the last used step, down positive.
     */
    public float b() {
        return delta;
    }
}
