/*
 * Measures durations with the elapsed-time clock, which keeps counting in deep sleep and ignores
 * wall-clock changes. Mode time runs from construction or the last logState call. Target time runs
 * from the first logTarget of an id until logTargetLost.
 */
package com.pelvalia.localytics;

import android.os.SystemClock;

import com.pelvalia.data.layer.Layer20;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Logs how long reference images are tracked and how long the view stays in a mode ("AR" while
 * tracking, "DET" while content is detached).
 */
public class AnalyticsTracker {

    private String layerName;
    private String state = "AR";
    /**
     * Set at construction, so the first logState reports the time since the tracker was made.
     */
    private long stateStart = SystemClock.elapsedRealtime();
    private final Map<String, Long> targetStarts = new HashMap<String, Long>();

    public void setLayer(Layer20 layer) {
        layerName = layer != null ? layer.getName() : null;
    }

    public void logState(String newState) {
        long now = SystemClock.elapsedRealtime();
        // Example: made at 1000 ms, logState("DET") at 4000 ms logs from AR to DET with ms 3000.
        AnalyticsHelper.log("State", "layer", layerName, "from", state, "to", newState, "ms", now - stateStart);
        state = newState;
        stateStart = now;
    }

    /**
     * Called on every frame the target is tracked; the first call starts its tracking time.
     */
    public void logTarget(String id, Set pois) {
        // Repeated frames for an id that is already tracked change nothing; only the first one
        // logs.
        if (!targetStarts.containsKey(id)) {
            targetStarts.put(id, SystemClock.elapsedRealtime());
            AnalyticsHelper.log("Target tracked", "layer", layerName, "target", id, "pois", pois != null ? pois.size() : 0);
        }
    }

    public void logTargetLost(String id) {
        // An id lost without a prior track logs nothing, and removing it lets the next sighting
        // start the clock over.
        Long start = targetStarts.remove(id);
        if (start != null) {
            AnalyticsHelper.log("Target lost", "layer", layerName, "target", id,
                    "ms", SystemClock.elapsedRealtime() - start);
        }
    }
}
