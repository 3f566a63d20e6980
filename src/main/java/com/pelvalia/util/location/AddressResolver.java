/*
 * SensorHelper creates one per instance and calls resolve() with each new location; every call
 * starts an AsyncTask that asks the Geocoder for one address, and the result goes to every
 * registered listener on the main thread.
 */
package com.pelvalia.util.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the address of a location off the main thread and tells its listeners.
 */
public class AddressResolver {

    private static final String TAG = AddressResolver.class.getSimpleName();

    private final Context context;

    private final List<AddressListener> listeners = new ArrayList<AddressListener>();

    AddressResolver(Context context) {
        this.context = context;
    }

    /**
     * Adding the same listener twice registers it once, so it is told only once per address.
     */
    public void addListener(AddressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void resolve(final Location location) {
        // Without a geocoder on the device no task is started, and listeners hear nothing for this
        // location.
        if (!Geocoder.isPresent()) {
            return;
        }
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... none) {
                try {
                    // Asks for at most one result; an empty or null list becomes null.
                    List<Address> addresses = new Geocoder(context).getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
                } catch (IOException e) {
                    Log.w(TAG, "No address for " + location + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                // A null, from an empty lookup or from an IOException, means no listener is
                // called.
                if (address != null) {
                    for (AddressListener listener : listeners) {
                        listener.onAddressResolved(address);
                    }
                }
            }
        }.execute();
    }
}
