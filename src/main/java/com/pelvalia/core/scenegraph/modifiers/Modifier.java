package com.pelvalia.core.scenegraph.modifiers;

/**
 * Changes how a node is placed or drawn. Most modifiers hold state the renderer reads; apply lets
 * one adjust the node's matrices after its drivers ran.
 */
public abstract class Modifier {
    /**
     * @param local the node's local matrix
     * @param base the matrix local is multiplied onto, the parent's world matrix on entry
     */
    public void apply(float[] local, float[] base) {
    }
}
