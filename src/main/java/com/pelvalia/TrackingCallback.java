package com.pelvalia;

import com.pelvalia.tracking.TrackingController;

/**
 * Receives the tracking results after each camera frame has been handed to the tracker.
 */
public interface TrackingCallback {

    /**
     * @param trackingController the tracker that processed the frame
     * @param idsOfTrackedTargets keys of the targets and QR codes found in the frame
     */
    void onTrackingUpdate(TrackingController trackingController, String[] idsOfTrackedTargets);
}
