/*
 * Gives every caller the library's process-wide default EventBus, so all posts and registrations
 * meet on one bus.
 */
package com.pelvalia.player;

import de.greenrobot.event.EventBus;

/**
 * Hands out the event bus the player's parts talk over.
 */
public final class MainHandlers {

    private MainHandlers() {
    }

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
