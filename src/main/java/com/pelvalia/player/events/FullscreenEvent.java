/*
 * An immutable bus message with the video's POI, its url and whether it is returning from full
 * screen; the fields are public and final.
 */
package com.pelvalia.player.events;

import com.pelvalia.data.POI;

/**
 * A video went to full screen (detail false) or came back from it (detail true); poi is null for
 * a video without POI.
 */
public class FullscreenEvent {
    public final POI poi;
    public final String url;
    public final boolean detail;

    public FullscreenEvent(POI poi, String url, boolean detail) {
        this.poi = poi;
        this.url = url;
        this.detail = detail;
    }
}
