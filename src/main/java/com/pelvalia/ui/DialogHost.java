/*
 * Pair of callbacks through which a host tracks the dialogs shown over it.
 */
package com.pelvalia.ui;

/**
 * A context (usually an activity) that keeps track of the dialogs shown over it.
 */
public interface DialogHost {

    void registerDialog(DialogSupport dialog);

    void unregisterDialog(DialogSupport dialog);
}
