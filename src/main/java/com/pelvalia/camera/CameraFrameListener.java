package com.pelvalia.camera;

/**
 * Receives the luminance (Y) plane of each camera preview frame.
 */
public interface CameraFrameListener {

    /**
     * @param timestampNs time the frame arrived, in nanoseconds
     * @param yData the frame's Y plane, width * height bytes
     */
    void onCameraFrame(long timestampNs, byte[] yData, int width, int height);
}
