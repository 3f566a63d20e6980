/*
 * Keeps a node at its world position but drops every turn and scale its parents give it. apply
 * works out where base times local puts the node, writes that position into local's translation
 * and resets base to identity. As a result, local's own rotation acts about that point.
 */
package com.pelvalia.core.scenegraph.modifiers;

import android.opengl.Matrix;

/**
 * Keeps a node facing the viewer: its parents' turns are dropped, so only its own matrix (the
 * POI's transform and animations) turns it, about the place the parents put it. The rotation is
 * the POI's own angle about the view axis (its transform already turns the node by it).
 */
public class RelativeRotationModifier extends Modifier {
    private float rotation;

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void apply(float[] local, float[] base) {
        float[] world = new float[16];
        // Column 3 of base times local, indices 12..14, is the node's world position. Copying it
        // into local keeps the place, and the identity base below discards the parents' rotation.
        Matrix.multiplyMM(world, 0, base, 0, local, 0);
        local[12] = world[12];
        local[13] = world[13];
        local[14] = world[14];
        Matrix.setIdentityM(base, 0);
    }
}
