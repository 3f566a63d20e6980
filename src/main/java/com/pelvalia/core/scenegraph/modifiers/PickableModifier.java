package com.pelvalia.core.scenegraph.modifiers;

/**
 * Marks a node that a touch can pick.
 */
public class PickableModifier extends Modifier {
}
