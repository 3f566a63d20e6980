package com.pelvalia.util;

/**
 * Told each time the device's orientation relative to the world changes.
 */
public interface RelativePositionListener {

    /**
     * @param relativePosition 4x4 rotation matrix (16 floats, as SensorManager.getRotationMatrix
     *            gives it, remapped for the display rotation): device axes to world axes
     *            (x east, y north, z up). Read as an OpenGL column-major matrix it maps the
     *            world into the device frame.
     */
    void onRelativePositionUpdate(float[] relativePosition);
}
