package com.pelvalia.core.model;

/**
 * Lets a VideoTexture be passed where a texture handle is expected.
 */
public interface TextureHandle {
    // marker interface
}
