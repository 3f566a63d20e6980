/*
 * Holds the SDK's static setup: the client key and secret, one location helper per application
 * context, and the content server address in PlayerConfig.
 */
package com.pelvalia.sdk;

import android.content.Context;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.AppContextHolder;
import com.pelvalia.util.LocaleParams;
import com.pelvalia.util.location.SensorHelper;

/**
 * Sets up the SDK before its screen is shown.
 */
public class LayarSDK {

    private static String consumerKey;

    private static String consumerSecret;

    private static SensorHelper sensorHelper;

    /**
     * Keeps the application context and the client's credentials, points the player at the
     * content server (system property <code>pelvalia.server</code>, e.g.
     * <code>http://127.0.0.1:8080</code>) and starts following the location for the request
     * parameters.
     */
    public static void initialize(Context context, String key, String secret) {
        Context appContext = context.getApplicationContext();
        consumerKey = key;
        consumerSecret = secret;
        // Only a new application context gets a new SensorHelper and is stored; calling again with
        // the same application keeps the existing helper. The application context, not the one
        // passed in, is kept, so a static field never holds an activity.
        if (appContext != AppContextHolder.getInstance().getContext()) {
            // one location helper per application
            sensorHelper = new SensorHelper(appContext);
            AppContextHolder.getInstance().setContext(appContext);
        }
        // The server address is read and set again on every call, falling back to the local host
        // default when the property is absent.
        PlayerConfig.getInstance().setServerUrl(System.getProperty("pelvalia.server", "http://localhost"));
        LocaleParams.initialize(appContext, sensorHelper);
    }
}
