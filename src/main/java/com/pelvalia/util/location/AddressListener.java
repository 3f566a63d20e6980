/*
 * Called by AddressResolver on the main thread, and never with a null address.
 */
package com.pelvalia.util.location;

import android.location.Address;

/**
 * Told of the address of the last known location once it is resolved.
 */
public interface AddressListener {

    void onAddressResolved(Address address);
}
