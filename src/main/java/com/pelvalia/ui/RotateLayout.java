/*
 * FrameLayout with no behaviour of its own; the two-argument constructor is the one used when it
 * is inflated from XML with attributes.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout holding a dialog's content; the dialog turns it with setRotation (degrees) so the
 * content follows the device orientation.
 */
public class RotateLayout extends FrameLayout {

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
