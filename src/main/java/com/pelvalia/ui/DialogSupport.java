package com.pelvalia.ui;

/**
 * A dialog that registers with its {@link DialogHost} while it is shown.
 */
public interface DialogSupport {
}
