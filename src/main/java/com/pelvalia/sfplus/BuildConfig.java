package com.pelvalia.sfplus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
