/*
 * Stand-in for the obfuscated third-party class com.a.a.a.a.c (not available): the listener of the
 * rotate gesture detector com.a.a.a.a.b.
 */
package com.a.a.a.a;

public interface c {

    /** A rotation step; return true when the step was used (the next step is measured from here). */
    boolean a(b detector);

    /** A rotation begins; return true to receive its steps. */
    boolean b(b detector);

    /** The rotation ended. */
    void c(b detector);
}
