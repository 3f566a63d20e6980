package com.pelvalia.data.config;

/**
 * The AR settings the application context holds and hands to the renderable manager.
 */
public class ArConfig {
}
