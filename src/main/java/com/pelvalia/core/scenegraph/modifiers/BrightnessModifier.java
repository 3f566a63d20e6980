/*
 * Holds a brightness factor for a node's content, 1 until setBrightness changes it; apply is not
 * overridden, so no matrix is touched.
 */
package com.pelvalia.core.scenegraph.modifiers;

/**
 * The brightness a node's content is drawn with: 1 as it is, 0.5 dimmed.
 */
public class BrightnessModifier extends Modifier {
    private float brightness = 1f;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
