package com.pelvalia.tracking;

import com.pelvalia.camera.CameraFrameListener;
import com.pelvalia.util.DeviceQuirks;

/**
 * Marker target identification and tracking, backed by native code.
 *
 * Usage:
 * 1. Register targets with addTarget(...)
 * 2. Pass each camera frame to onCameraFrame(...)
 * 3. Poll for results with detectedKeys(...) and modelViewMatrix(...)
 */
public class TrackingController implements CameraFrameListener {

    private final static String TAG = TrackingController.class.getSimpleName();

    /**
     * Handle to native tracker state from alloc(). Every native call takes it, and it stays valid
     * until finalize deletes it.
     */
    private long ptr;
    /**
     * Set after the first frame configures the camera; later frames reuse that setup even if their
     * size differs.
     */
    private boolean cameraConfigured;
    /**
     * Java-side copy of the native flag, changed only by enableTracking; it starts as true.
     */
    private boolean trackingEnabled;

    public TrackingController() {
        trackingEnabled = true;
        // No targets exist until addTarget is called.
        ptr = alloc();
    }

    @Override
    public void onCameraFrame(long timestampNs, byte[] yData, int width, int height) {
        if (!cameraConfigured) {
            // Camera matrix comes from the first frame's size and a fixed 70-degree field of view,
            // converted because the native side takes radians.
            setCameraMatrix(ptr, width, height, (float) Math.toRadians(70));
            // Smoothing follows DeviceQuirks.isNotGlass.
            setImageSmoothing(ptr, DeviceQuirks.isNotGlass);
            cameraConfigured = true;
        }

        // Runs after configuration, so even the first frame is processed with the camera matrix
        // set.
        addFrame(ptr, timestampNs, yData, width, height);
    }

    /**
     * Add a tracking target loaded from an image file.
     * @param targetId unique id for this target
     * @param targetPath path to the target image
     */
    public void addTarget(String targetId, String targetPath) {
        addTargetFromFile(ptr, targetId, targetPath);
    }

    /**
     * Link another target to an already added tracking target.
     * 
     * @param targetId
     *            identifier for target that was registered earlier with
     *            addTarget function
     * @param linkedTargetId
     *            identifier for target that is linked to passed targetId
     * @param offsets
     *            offsets of the linked target relative to the origin target
     */
    public void addLinkedTarget(String targetId, String linkedTargetId, float[] offsets) {
        addTargetLink(ptr, targetId, linkedTargetId, offsets);
    }
    
    /**
     * Remove all tracking targets from list that tracker follows. 
     */
    public void clearTargets() {
        removeAllTargets(ptr);
    }

    /**
     * Remove all links from target registered with id
     * 
     * @param targetId
     *            as registered with function addTarget
     */
    public void unlinkTarget(String targetId) {
        removeTargetLinks(ptr, targetId);
    }
    
    public boolean containsTarget(String targetId) {
        return hasTarget(ptr, targetId);
    }

    /**
     * De/Activate individual target out of available targets registered to tracker.
     * @param targetId
     *            as registered with function addTarget
     * @param active
     *            if True target is active, otherwise inactive
     */
    public void activateTarget(String targetId, boolean active) {
        setTargetActive(ptr, targetId, active);
    }

    public long getCameraDelayTimestamp(long yuvTimestamp) {
        return computeCameraDelayTimestamp(ptr, yuvTimestamp);
    }

    public void setDelayBoundaries(int prevMs, int nextMs) {
        setCameraDelayBoundaries(ptr, prevMs, nextMs);
    }

    public void setQrTracking(boolean active) {
        setQRTrackingActive(ptr, active);
    }

    /**
     * The native flag and the cached copy are set together so that isTrackingEnabled stays in
     * step.
     */
    public void enableTracking(boolean enabled) {
        trackingEnabled = enabled;
        setTrackingEnabled(ptr, enabled);
    }

    public boolean isTrackingEnabled() {
        // Returns the cached value; the native side is not queried.
        return trackingEnabled;
    }

    public float[] targetSize(String trackKey) {
        return getTargetSize(ptr, trackKey);
    }

    public String[] detectedKeys(long yuvTimestamp) {
        return getDetectedKeys(ptr, yuvTimestamp);
    }

    public void setPortraitMode(boolean enabled) {
        setPortraitOrientation(ptr, enabled);
    }

    /**
     * Gets the model view matrix of the given target.
     * @param targetId any string that identifies the target
     */
    public float[] modelViewMatrix(String targetId) {
        return getModelViewMatrix(ptr, targetId);
    }

    public boolean isQrCode(String trackId) {
        return isQRCode(ptr, trackId);
    }

    public String qrCodeData(String trackId) {
        return getQRCodeData(ptr, trackId);
    }

    @Override
    protected void finalize() {
        // Frees native state only when the object is garbage collected, at no fixed time; ptr must
        // not be used afterwards.
        delete(ptr);
    }

    /**
     * All natives are static and take the handle explicitly.
     */
    private static native long alloc();
    private static native void delete(long ptr);

    private static native void addFrame(long ptr, long timestampNs, byte[] yData, int width, int height);
    private static native long computeCameraDelayTimestamp(long ptr, long yuvTimestamp);

    private static native void setImageSmoothing(long ptr, boolean enabled);
    private static native void setCameraMatrix(long ptr, int width, int height, float fovRadians);

    private static native void addTargetFromFile(long ptr, String targetId, String targetPath);
    private static native void addTargetLink(long ptr, String targetId, String linkTarget, float[] offsets);
    private static native void removeAllTargets(long ptr);
    private static native void setTargetActive(long ptr, String targetKey, boolean active);

    private static native float[] getTargetSize(long ptr, String targetId);
    private static native void removeTargetLinks(long ptr, String targetId);
    private static native boolean hasTarget(long ptr, String targetId); 

    private static native float[] getModelViewMatrix(long ptr, String trackKey);
    private static native boolean isQRCode(long ptr, String trackKey);
    private static native String getQRCodeData(long ptr, String trackKey);
    private static native void setQRTrackingActive(long ptr, boolean active);

    private static native String[] getDetectedKeys(long ptr, long yuvTimestamp);
    private static native void setTrackingEnabled(long ptr, boolean enabled);
    private static native void setPortraitOrientation(long ptr, boolean enabled);
    private static native void setCameraDelayBoundaries(long ptr, int prevMs, int nextMs);
}
