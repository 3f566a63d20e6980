/*
 * Callback interface with two messages: a POI's details to show, or a short text.
 */
package com.pelvalia.data;

/**
 * Receives the messages a layer session has for the user.
 */
public interface MessageListener {

    void showPoiDetails(PoiDetails poiDetails);

    void showToast(String message);
}
