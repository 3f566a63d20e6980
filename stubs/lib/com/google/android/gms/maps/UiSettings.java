/*
 * Stand-in for the Maps library's UiSettings (com.google.android.gms.maps), which no registry here serves.
 */
package com.google.android.gms.maps;

/**
 * Which of the map's own controls are shown.
 */
public final class UiSettings {
    /**
     * The flags are only stored; no compass, zoom controls or location button are drawn, unlike
     * the Maps library.
     */
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
