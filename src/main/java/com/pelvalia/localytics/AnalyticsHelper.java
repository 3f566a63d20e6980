/*
 * Formats analytics events as one info log line under the "Analytics" tag. Each public logX method
 * picks an event name and passes alternating key and value arguments to log, which joins them into
 * that line. Layer arguments are reduced to their name, and null stands for no layer. getDeviceId
 * reads the platform's secure Android id through the application context holder.
 */
package com.pelvalia.localytics;

import android.provider.Settings;
import android.util.Log;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.AppContextHolder;

/**
 * Builds the analytics events of the player and hands them to the log under one tag.
 */
public class AnalyticsHelper {

    static final String TAG = "Analytics";

    /**
     * Logs one event as "name key=value, key=value ...".
     */
    static void log(String event, Object... keyValues) {
        StringBuilder line = new StringBuilder(event);
        // Values are read in pairs, so an odd trailing key has no value and is skipped. Example:
        // log("QR scanned", "id", "a", "code", "b") gives "QR scanned id=a, code=b".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(i == 0 ? " " : ", ").append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(TAG, line.toString());
    }

    /**
     * The id this device is counted under.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(AppContextHolder.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void logAugmentClick(Layer20 layer, POI poi, String label, String mode) {
        // The POI must be non-null, because its id is read directly; only the layer is checked.
        log("Augment click", "layer", layer != null ? layer.getName() : null, "poi", poi.id, "label", label, "mode", mode);
    }

    public static void logFullscreen(Layer20 layer, POI poi, String label, boolean back, String mode) {
        log(back ? "Fullscreen closed" : "Fullscreen opened", "layer", layer != null ? layer.getName() : null,
                "poi", poi.id, "label", label, "mode", mode);
    }

    public static void logVideoPlayback(Layer20 layer, POI poi, String label, boolean started, String mode) {
        log(started ? "Video started" : "Video stopped", "layer", layer != null ? layer.getName() : null,
                "poi", poi.id, "label", label, "mode", mode);
    }

    public static void logQrScanned(String id, String code) {
        log("QR scanned", "id", id, "code", code);
    }

    public static void logQrTapped(String id, String code) {
        log("QR tapped", "id", id, "code", code);
    }

    public static void logQrVideoPlayback(String id, String url) {
        log("QR video started", "id", id, "url", url);
    }
}
