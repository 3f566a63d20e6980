/*
 * Renders an inflated layout into an ARGB_8888 bitmap of an exact pixel size without attaching it
 * to a window. It inflates the layout, applies FontHelper fonts to each TextView, fills in the
 * given texts, measures and lays out at the fixed size, then draws onto a canvas.
 */
package com.pelvalia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

public class ViewBitmaps {

    public static Bitmap renderLayout(Context context, int layoutId, int pWidthPix, int pHeightPix) {

        return renderLayoutWithText(context, layoutId, pWidthPix, pHeightPix, Collections.<Integer, String> emptyMap());
    }

    public static Bitmap renderLayoutWithText(Context context, int layoutId, int pWidthPix, int pHeightPix, Map<Integer, String> textIds) {

        LinearLayout wrapperView = new LinearLayout(context);
        wrapperView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the wrapper as parent with attachToRoot false lets the root's layout params be
        // read as LinearLayout params while the view stays unattached.
        View markerView = inflater.inflate(layoutId, wrapperView, false);

        applyFontRecursively(markerView);

        // Each id must name a TextView in the layout: a missing id gives a NullPointerException,
        // and a view of another type gives a ClassCastException.
        for (int textId : textIds.keySet()) {
            TextView textView = (TextView) markerView.findViewById(textId);
            textView.setText(textIds.get(textId));
        }

        // EXACTLY specs force the root to the requested size, whatever its own layout params ask
        // for.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(pWidthPix, View.MeasureSpec.EXACTLY);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(pHeightPix, View.MeasureSpec.EXACTLY);

        markerView.measure(measureSpecWidth, measureSpecHeight);
        markerView.layout(0, 0, pWidthPix, pHeightPix);

        Bitmap bitmap = Bitmap.createBitmap(pWidthPix, pHeightPix, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);

        return bitmap;
    }

    public static void applyFontRecursively(View view) {
        if (view instanceof TextView) {
            FontHelper.applyFont((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFontRecursively(vg.getChildAt(i));
            }

        }

    }
}
