/*
 * Holds the player's settings in one lazily created, process-wide instance that other classes read
 * directly. For example, RenderableManager.fetch adds the headers to each download. The server URL
 * is null until setServerUrl is called.
 */
package com.pelvalia.player;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's settings: the content server it loads layers from (e.g.
 * <code>http://127.0.0.1:8080</code>), the extra HTTP headers sent with web content requests, and
 * whether the watermark shows.
 */
public class PlayerConfig {

    private static PlayerConfig instance;

    private String serverUrl;

    private final Map<String, String> httpHeaders = new HashMap<String, String>();

    private boolean watermarkEnabled = true;

    /**
     * Synchronized so that two first callers cannot make two instances.
     */
    public static synchronized PlayerConfig getInstance() {
        if (instance == null) {
            instance = new PlayerConfig();
        }
        return instance;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The server's host and port.
     */
    public String getServerHost() {
        return Uri.parse(serverUrl).getEncodedAuthority();
    }

    /**
     * The headers added to web content requests; the application may put its own.
     */
    public Map<String, String> getHttpHeaders() {
        // The live map is returned, so entries put into it reach the next request.
        return httpHeaders;
    }

    public boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }
}
