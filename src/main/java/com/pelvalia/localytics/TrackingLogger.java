/*
 * Uses the same pattern per QR code id: the first tracking call stamps the elapsed time and logs
 * the code, and stopLogging logs the time in view and forgets the id.
 */
package com.pelvalia.localytics;

import android.os.SystemClock;

import com.pelvalia.player.scenegraph.QrCodeNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs how long QR codes stay in view.
 */
public class TrackingLogger {

    private final Map<String, Long> starts = new HashMap<String, Long>();

    /**
     * Called on every frame the code is tracked; the first call starts its tracking time.
     */
    public void logTracking(String id, QrCodeNode node) {
        if (!starts.containsKey(id)) {
            starts.put(id, SystemClock.elapsedRealtime());
            // A null node logs a null code.
            AnalyticsHelper.log("QR tracked", "id", id, "code", node != null ? node.getCode() : null);
        }
    }

    public void stopLogging(String id) {
        // An id that was never tracked logs nothing.
        Long start = starts.remove(id);
        if (start != null) {
            AnalyticsHelper.log("QR untracked", "id", id, "ms", SystemClock.elapsedRealtime() - start);
        }
    }
}
