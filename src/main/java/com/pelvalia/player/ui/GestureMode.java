/*
 * Enumerates five gesture modes: scale, rotate, move, shove and POI.
 */
package com.pelvalia.player.ui;

enum GestureMode {
    SCALE, ROTATE, MOVE, SHOVE, POI
}
