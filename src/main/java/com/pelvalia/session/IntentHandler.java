/*
 * Single callback that receives an intent passed on by a layer action.
 */
package com.pelvalia.session;

import android.content.Intent;

/**
 * Takes an intent that a layer action hands over, e.g. an audio action for the layer's audio player.
 */
public interface IntentHandler {

    void handleIntent(Intent intent);
}
