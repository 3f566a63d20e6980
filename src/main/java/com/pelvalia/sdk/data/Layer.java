/*
 * Holds a layer's name, title and icon URL exactly as passed in. No value is checked or defaulted,
 * so each getter may return null.
 */
package com.pelvalia.sdk.data;

/**
 * Immutable value object describing a layer to SDK clients; any field may be null.
 */
public class Layer {

    private final String name;
    private final String title;
    private final String iconUrl;

    public Layer(final String name, final String title, final String iconUrl) {
        this.name = name;
        this.title = title;
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
