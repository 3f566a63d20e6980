/*
 * Stands in for the web engine's part in android.webkit.CookieSyncManager: on a device, once a
 * WebView has been made, CookieSyncManager.getInstance() works without createInstance(); the host
 * only allows it after createInstance(). Here making a WebView creates the instance, as on a device.
 */
package com.pelvalia.engine;

import android.webkit.CookieSyncManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieSyncManager;

@Implements(CookieSyncManager.class)
public class ShadowWebCookieSync extends ShadowCookieSyncManager {

    /**
     * Android's own method only sets a flag; this one creates the instance at once.
     */
    @Implementation
    protected static void setGetInstanceIsAllowed() {
        createInstance(RuntimeEnvironment.getApplication());
    }
}
