/*
 * Stand-in for the obfuscated third-party class com.a.a.a.a.e (not available): the listener of the
 * shove (two-finger vertical drag) gesture detector com.a.a.a.a.d.
 */
package com.a.a.a.a;

public interface e {

    /** A shove step; return true when the step was used (the next step is measured from here). */
    boolean a(d detector);

    /** A shove begins; return true to receive its steps. */
    boolean b(d detector);

    /** The shove ended. */
    void c(d detector);
}
