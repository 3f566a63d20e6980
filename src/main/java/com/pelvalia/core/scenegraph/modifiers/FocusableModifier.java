package com.pelvalia.core.scenegraph.modifiers;

/**
 * Marks a node that can take the focus (the selection).
 */
public class FocusableModifier extends Modifier {
}
