/*
 * Base class an application extends to hear of the SDK screen, with empty defaults so that only
 * the wanted callbacks need overriding.
 */
package com.pelvalia.sdk;

import android.view.Menu;
import android.view.MenuItem;

import com.pelvalia.sdk.data.Layer;
import com.pelvalia.sdk.data.Poi;

/**
 * What an application hears of the SDK screen: its options menu, and what happens to the layer
 * and its augments. Every method does nothing unless overridden.
 */
public abstract class LayarSDKClient {

    /**
     * Lets the client add its items to the options menu.
     */
    public void onCreateOptionsMenu(Menu menu) {
    }

    /**
     * Returns true when the client handled the item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // False lets the activity pass the item on to the SDK fragment's menu.
        return false;
    }

    /**
     * An augment was clicked; layer is null for a QR code.
     */
    public void onAugmentClicked(Layer layer, Poi poi) {
    }

    public void onAugmentFocused(Layer layer, Poi poi) {
    }

    public void onAugmentShown(Layer layer, Poi poi) {
    }

    /**
     * A layer was launched; context is the first of its contexts, or null.
     */
    public void onLayerLaunched(Layer layer, String context) {
    }

    public void onQRCodeRecognized(String content) {
    }

    public void onVideoPlaybackStarted(Layer layer, Poi poi) {
    }
}
