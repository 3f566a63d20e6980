/*
 * Stand-in for the obfuscated third-party class com.a.a.a.a.g (not available): the listener of the
 * move gesture detector com.a.a.a.a.f.
 */
package com.a.a.a.a;

public interface g {

    /** A move step; return true when the step was used (the next step is measured from here). */
    boolean a(f detector);

    /** A move begins; return true to receive its steps. */
    boolean b(f detector);

    /** The move ended. */
    void c(f detector);
}
