/*
 * A single callback that receives the Screenshot to fill.
 */
package com.pelvalia.player.rendering;

/**
 * Fills a screenshot with the picture of the AR view.
 */
public interface ScreenshotListener {

    void createScreenshot(Screenshot screenshot);
}
