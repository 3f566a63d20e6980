/*
 * Combines the latest accelerometer and magnetic field readings into a rotation matrix on every
 * sensor event, passes it through remap(), which subclasses override, and sends the result to each
 * listener. resume() and pause() register and unregister the sensors. The last remapped matrix is
 * kept so that a late listener can be brought up to date.
 */
package com.pelvalia.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the accelerometer and the magnetic field sensor and tells its listeners the device's
 * rotation relative to the world (see RelativePositionListener).
 */
public class SensorTracker implements SensorEventListener {

    private final SensorManager sensorManager;

    private final List<RelativePositionListener> listeners = new ArrayList<RelativePositionListener>();

    private float[] gravity;
    private float[] geomagnetic;

    /**
     * Last rotation handed out; null until both sensors have reported.
     */
    private float[] rotation;

    protected SensorTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * A listener added after the first reading gets the last rotation at once.
     */
    public void addListener(RelativePositionListener listener) {
        listeners.add(listener);
        if (rotation != null) {
            listener.onRelativePositionUpdate(rotation);
        }
    }

    public void removeListener(RelativePositionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts listening to the sensors the device has.
     */
    public void resume() {
        // A missing sensor is skipped; without both sensors onSensorChanged never holds two
        // readings, and no rotation is ever sent.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void pause() {
        // Unregisters this listener from every sensor; the stored readings stay, so after resume()
        // the very first event already yields a matrix.
        sensorManager.unregisterListener(this);
    }

    /**
     * Maps the device rotation into the display's frame; the device frame itself here.
     */
    protected void remap(float[] in, float[] out) {
        System.arraycopy(in, 0, out, 0, 16);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied, so later events cannot change the stored reading through the event's array.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        if (gravity == null || geomagnetic == null) {
            return;
        }
        float[] deviceRotation = new float[16];
        // getRotationMatrix returns false when the readings give no matrix; then the previous
        // rotation stays and no listener is told.
        if (SensorManager.getRotationMatrix(deviceRotation, null, gravity, geomagnetic)) {
            // A new array for each event, so a matrix already handed to listeners is never
            // overwritten later.
            float[] remapped = new float[16];
            remap(deviceRotation, remapped);
            rotation = remapped;
            // Iterates over a copy so that a listener may add or remove listeners during its
            // callback; all listeners receive the same array.
            for (RelativePositionListener listener : new ArrayList<RelativePositionListener>(listeners)) {
                listener.onRelativePositionUpdate(remapped);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
