/*
 * Answers the page's location permission requests with a grant and sends its console messages to
 * the log.
 */
package com.pelvalia.player.rendering.renderable;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Chrome client of a POI's web page: the page may use the location (its settings enable it),
 * and its console goes to the log.
 */
class WebRenderableChromeClient extends WebChromeClient {

    final WebRenderable owner;

    WebRenderableChromeClient(WebRenderable renderable) {
        owner = renderable;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants the origin's request without retaining the grant, so the page asks again next
        // time.
        callback.invoke(origin, true, false);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d(WebRenderable.TAG, message.sourceId() + ":" + message.lineNumber() + " " + message.message());
        // Returning true marks the message as handled.
        return true;
    }
}
