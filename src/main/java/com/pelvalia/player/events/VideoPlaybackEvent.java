/*
 * An immutable bus message with the video's POI, its url and whether playback started in the view;
 * the fields are public and final.
 */
package com.pelvalia.player.events;

import com.pelvalia.data.POI;

/**
 * Playback of a video started in the view (detail true) or was left stopped (detail false); poi is
 * null for a QR code video.
 */
public class VideoPlaybackEvent {
    public final POI poi;
    public final String url;
    public final boolean detail;

    public VideoPlaybackEvent(POI poi, String url, boolean detail) {
        this.poi = poi;
        this.url = url;
        this.detail = detail;
    }
}
