/*
 * Full-screen tutorial dialog, using the Tutorial style and layout, that a tap closes.
 */
package com.pelvalia.sfplus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

public class Tutorial extends Dialog {

    public Tutorial(Context context) {
        super(context, R.style.Tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN is reported as handled and only UP dismisses, so the dialog closes when the finger
        // lifts; other actions return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                dismiss();
                return true;
            default:
                return false;
        }
    }
}
