/*
 * Immutable data for one point of interest as handed to SDK listeners; every field is set once by
 * the constructor and any of them may be null.
 */
package com.pelvalia.sdk.data;

import android.location.Location;

public class Poi {

    private final String contentType;
    private final String id;
    private final String referenceImageKey;
    private final String uri;
    private final Location location;
    private final String title;

    /**
     * Argument order is id, contentType, uri, referenceImageKey, location, title, which differs
     * from the order the fields are declared in.
     */
    public Poi(final String id, final String contentType, final String uri,
            final String referenceImageKey, final Location location, String title) {
        this.contentType = contentType;
        this.id = id;
        this.uri = uri;
        this.referenceImageKey = referenceImageKey;
        this.location = location;
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public String getReferenceImageKey() {
        return referenceImageKey;
    }

    public String getUri() {
        return uri;
    }
}
