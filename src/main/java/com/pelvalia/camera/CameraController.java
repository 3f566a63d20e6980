/*
 * Links the legacy Camera API to the app's frame consumers. start opens the camera, reads its
 * preview size once and registers this object as the preview callback. Each onPreviewFrame then
 * copies the Y plane and calls every listener in the order it was added; right after a
 * TrackingController listener, it asks that tracker for the keys found at the frame's timestamp
 * and passes them to the tracking callback. stop undoes start, so start can be called again later.
 */
package com.pelvalia.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import com.pelvalia.TrackingCallback;
import com.pelvalia.tracking.TrackingController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the device camera, shows its preview on a {@link PreviewSurface} and hands the luminance
 * plane of every preview frame to its {@link CameraFrameListener}s. After a frame has been handed
 * to a {@link TrackingController}, the tracking callback gets that tracker's detected keys.
 */
public class CameraController implements Camera.PreviewCallback {

    static final String TAG = CameraController.class.getSimpleName();

    Camera camera;

    private final PreviewSurface previewSurface;
    private final List<CameraFrameListener> listeners = new ArrayList<CameraFrameListener>();
    private TrackingCallback trackingCallback;

    private int frameWidth;
    private int frameHeight;

    public CameraController(Context context) {
        previewSurface = new PreviewSurface(this, context);
    }

    /**
     * The preview surface; it has to be part of the view hierarchy for the preview to run.
     */
    public View getPreviewSurface() {
        return previewSurface;
    }

    public void addListener(CameraFrameListener listener) {
        listeners.add(listener);
    }

    public void setTrackingCallback(TrackingCallback callback) {
        trackingCallback = callback;
    }

    /**
     * Opens the camera and starts the preview; frames arrive on the thread that called this.
     */
    public void start() {
        // Calling start twice does nothing more, because an open camera is kept.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open the camera", e);
            return;
        }
        // The size is read once here, so a buffer of frameWidth * frameHeight bytes matches every
        // frame of this session.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        camera.setPreviewCallback(this);
        // A surface that outlived the last stop (the screen was only covered) has no new callback.
        if (previewSurface.created) {
            previewSurface.surfaceCreated(previewSurface.getHolder());
        }
        camera.startPreview();
        Log.d(TAG, "preview started " + frameWidth + "x" + frameHeight);
    }

    /**
     * Stops the preview and releases the camera for other applications.
     */
    public void stop() {
        if (camera != null) {
            // The callback is cleared first so that no frame reaches the listeners while the
            // camera is being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        long timestamp = System.nanoTime();
        // NV21: the first width * height bytes are the Y plane.
        byte[] yData = new byte[frameWidth * frameHeight];
        // A new array for each frame lets listeners keep it. For 640x480 it holds the first 307200
        // bytes of a 460800-byte NV21 frame, and Math.min covers a shorter buffer.
        System.arraycopy(data, 0, yData, 0, Math.min(yData.length, data.length));

        for (CameraFrameListener listener : listeners) {
            listener.onCameraFrame(timestamp, yData, frameWidth, frameHeight);
            if (trackingCallback != null && listener instanceof TrackingController) {
                TrackingController tracker = (TrackingController) listener;
                // The timestamp is the same one just given to the listener, which ties the keys to
                // this frame.
                trackingCallback.onTrackingUpdate(tracker, tracker.detectedKeys(timestamp));
            }
        }
    }
}
