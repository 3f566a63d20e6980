/*
 * Swaps a text view's typeface for the sans-serif family and carries over its style; a view with
 * no typeface yet gets the normal style.
 */
package com.pelvalia.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views the library's font, the system's sans-serif family, keeping each view's bold
 * or italic style.
 */
public class FontHelper {

    private static final String FONT_FAMILY = "sans-serif";

    public static void applyFont(TextView textView) {
        Typeface current = textView.getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        textView.setTypeface(Typeface.create(FONT_FAMILY, style));
    }
}
