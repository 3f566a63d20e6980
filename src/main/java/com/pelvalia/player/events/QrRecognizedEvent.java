/*
 * Carries the raw text decoded from a QR code in a camera frame to bus subscribers.
 */
package com.pelvalia.player.events;

/**
 * A QR code was recognized in a camera frame.
 */
public class QrRecognizedEvent {
    private final String content;

    public QrRecognizedEvent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
