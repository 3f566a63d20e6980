/*
 * Fans POI detail messages out to registered MessageListeners. Only classes in this package can
 * post, through showPoiDetails.
 */
package com.pelvalia.session;

import com.pelvalia.data.MessageListener;
import com.pelvalia.data.PoiDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the messages of a layer session (POI details to show) to the views listening.
 */
public class SessionMessages {

    private final List<MessageListener> listeners = new ArrayList<MessageListener>();

    public void addListener(MessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    void showPoiDetails(PoiDetails details) {
        // Iterates a copy so a listener may unregister while handling the message.
        for (MessageListener listener : new ArrayList<MessageListener>(listeners)) {
            listener.showPoiDetails(details);
        }
    }
}
