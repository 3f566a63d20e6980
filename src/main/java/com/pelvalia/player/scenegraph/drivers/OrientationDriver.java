/*
 * Registers with the sensor tracker when constructed and keeps the latest rotation the tracker
 * reports. Each update hands that rotation to the node as this driver's whole matrix. destroy
 * undoes the registration.
 */
package com.pelvalia.player.scenegraph.drivers;

import android.opengl.Matrix;

import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.util.RelativePositionListener;
import com.pelvalia.util.SensorTracker;

/**
 * Drives a node with the device's rotation from the sensor tracker (device axes to world axes:
 * x east, y north, z up). The identity until the sensors have reported.
 */
public class OrientationDriver extends Driver implements RelativePositionListener {
    private final SensorTracker sensor;
    private final float[] rotation = new float[16];

    public OrientationDriver(SensorTracker sensor) {
        this.sensor = sensor;
        Matrix.setIdentityM(rotation, 0);
        sensor.addListener(this);
    }

    /**
     * The tracker's matrix is row-major; transposed it is the column-major rotation.
     */
    @Override
    public void onRelativePositionUpdate(float[] relativePosition) {
        Matrix.transposeM(rotation, 0, relativePosition, 0);
    }

    public void destroy() {
        sensor.removeListener(this);
    }

    @Override
    public void update(JNINode node, float[] matrix) {
        // Overwrites the matrix completely. The node's update combines it with the matrices of the
        // other drivers.
        System.arraycopy(rotation, 0, matrix, 0, 16);
    }
}
