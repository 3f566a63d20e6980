/*
 * Runnable that applies one camera update to a MapFragment's map. It throws MapNotReadyException
 * when the map is unavailable or rejects the move, so that runWhenMapReady reschedules it.
 */
package com.pelvalia.player.ui;

import com.google.android.gms.maps.CameraUpdate;

class CameraMoveTask implements Runnable {
    final MapFragment fragment;
    final CameraUpdate update;

    CameraMoveTask(MapFragment fragment, CameraUpdate update) {
        this.fragment = fragment;
        this.update = update;
    }

    @Override
    public void run() {
        if (fragment.ensureMap()) {
            try {
                fragment.map.moveCamera(update);
                return;
            } catch (IllegalStateException e) {
                // moveCamera's IllegalStateException is converted so that the retry loop
                // recognises it.
                throw new MapNotReadyException(fragment);
            }
        }
        throw new MapNotReadyException(fragment);
    }
}
