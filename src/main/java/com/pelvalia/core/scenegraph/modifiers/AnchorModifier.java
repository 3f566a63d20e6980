/*
 * Adjusts a node's matrices in place before its world matrix is built. apply can transpose the
 * upper-left 3x3 block of the local matrix, and it can reset the base matrix to identity so that
 * local alone places the node. The two flags are independent and both start false, so a fresh
 * instance leaves both matrices untouched.
 */
package com.pelvalia.core.scenegraph.modifiers;

import android.opengl.Matrix;

/**
 * Anchored: the node is placed in the viewer's frame, not under its parent's matrix. Inverted:
 * the rotation of the node's matrix is inverted (a device rotation turns the world the other way).
 */
public class AnchorModifier extends Modifier {
    private boolean anchored;
    private boolean inverted;

    public void setAnchored(boolean anchored) {
        this.anchored = anchored;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public void apply(float[] local, float[] base) {
        if (inverted) {
            // The rotation part is orthonormal, so its inverse is its transpose.
            for (int row = 0; row < 3; row++) {
                // Starting col at row + 1 visits each off-diagonal pair once. Swapping (row, col)
                // with (col, row) in the column-major array transposes the 3x3 block and leaves
                // the translation in 12..14 as it is.
                for (int col = row + 1; col < 3; col++) {
                    float value = local[col * 4 + row];
                    local[col * 4 + row] = local[row * 4 + col];
                    local[row * 4 + col] = value;
                }
            }
        }
        if (anchored) {
            // Overwriting base drops the parent's world matrix, so the node's world matrix becomes
            // its local matrix alone.
            Matrix.setIdentityM(base, 0);
        }
    }
}
