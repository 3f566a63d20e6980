/*
 * Fits SensorTracker's rotation to the screen: each time a matrix arrives, remap() reads the
 * display's current rotation and turns the device frame to match, so listeners get the frame of
 * the screen as it is held.
 */
package com.pelvalia.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Sensor tracker that turns the device rotation into the frame of the display as it is rotated
 * now, so the scene follows the screen in portrait and landscape.
 */
public class DisplayHelper extends SensorTracker {

    private final WindowManager windowManager;

    /**
     * Private, so instances come only from create(); the window manager is fetched once and then
     * asked for the rotation on every sensor reading.
     */
    private DisplayHelper(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static DisplayHelper create(Context context) {
        return new DisplayHelper(context);
    }

    @Override
    protected void remap(float[] in, float[] out) {
        // Read on every call, so turning the screen takes effect with the next reading; ROTATION_0
        // falls to the default and keeps the device frame.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, out);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, out);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, out);
                break;
            default:
                super.remap(in, out);
        }
    }
}
