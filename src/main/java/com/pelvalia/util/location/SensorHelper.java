/*
 * The constructor seeds the last location with the newest fix among the enabled providers and asks
 * each provider for updates at least 1000 ms and 1 metre apart; every update then replaces the
 * last location and starts an address lookup through the AddressResolver.
 */
package com.pelvalia.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the device's location from every enabled provider, keeps the last one known and has
 * its address resolved.
 */
public class SensorHelper implements LocationListener {

    /**
     * Static, so all instances share one last location and getLastLocation() needs no instance.
     */
    private static Location lastLocation;

    private final AddressResolver addressResolver;

    public SensorHelper(Context context) {
        addressResolver = new AddressResolver(context);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(provider);
                // Example: a fix from the first provider at time 500 and one from the next at time
                // 300 keep the first, since only a later time replaces it.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
                manager.requestLocationUpdates(provider, 1000L, 1f, this);
            }
        }
    }

    /**
     * The last location known, or null before any.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    public AddressResolver getAddressResolver() {
        return addressResolver;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Taken as is, without comparing times, so an update from any provider becomes the last
        // location.
        lastLocation = location;
        addressResolver.resolve(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
