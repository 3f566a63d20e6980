package com.pelvalia.core.rendering.opengl.shaders;

/**
 * The shader programs of one GL surface; renderables are created against it.
 */
public class GenericShaderManager {
}
