/*
 * Collects overrides for one material, by id, of a node's model; apply is not overridden, so no
 * matrix is touched. Each setter fills one field, and a field left null means that property is not
 * overridden. The texture arrives separately through onModelReady. dispose sets a flag that turns
 * every later delivery into a no-op, so dispose may come before or after the texture.
 */
package com.pelvalia.core.scenegraph.modifiers;

import com.pelvalia.core.model.TextureHandle;
import com.pelvalia.player.rendering.ModelListener;

/**
 * Overrides one material of a node's model: colours (r, g, b, a in 0..1), opacity, shininess,
 * blending, lighting and a texture, which arrives through onModelReady.
 */
public class MaterialModifier extends Modifier implements ModelListener {
    private final String materialId;

    /**
     * Each colour array is built anew by its setter as r, g, b, a, and stays null until set.
     */
    private float[] diffuseColor;
    private float[] ambientColor;
    private float[] specularColor;
    /**
     * Boxed so that null can mean "not set", apart from an explicit 0 or false.
     */
    private Float opacity;
    private Float shininess;
    private Boolean blending;
    private Boolean lighting;

    private TextureHandle texture;
    private boolean disposed;

    public MaterialModifier(String materialId) {
        this.materialId = materialId;
    }

    public void setDiffuseColor(float r, float g, float b, float a) {
        diffuseColor = new float[] {r, g, b, a};
    }

    public void setAmbientColor(float r, float g, float b, float a) {
        ambientColor = new float[] {r, g, b, a};
    }

    public void setSpecularColor(float r, float g, float b, float a) {
        specularColor = new float[] {r, g, b, a};
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public void setBlending(boolean blending) {
        this.blending = blending;
    }

    public void setLighting(boolean lighting) {
        this.lighting = lighting;
    }

    /**
     * Takes the texture once it is loaded, unless the modifier was disposed meanwhile.
     */
    @Override
    public void onModelReady(TextureHandle reference) {
        // disposed is never cleared, so once dispose has run, every texture handed in here is
        // dropped.
        if (!disposed) {
            texture = reference;
        }
    }

    /**
     * Drops the texture's GL state; the handle stays, so it is uploaded again on the next draw.
     */
    public void reset() {
    }

    /**
     * Lets go of the texture; a texture that arrives later is ignored.
     */
    public void dispose() {
        // Once the flag is set, onModelReady ignores any texture that comes later, so the handle
        // cleared here cannot be replaced.
        disposed = true;
        texture = null;
    }
}
