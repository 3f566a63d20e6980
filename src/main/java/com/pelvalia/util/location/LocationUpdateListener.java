/*
 * Single-method callback, so a lambda can implement it.
 */
package com.pelvalia.util.location;

import android.location.Location;

/**
 * Told of a new location of the device.
 */
public interface LocationUpdateListener {

    void onLocationUpdate(Location location);
}
