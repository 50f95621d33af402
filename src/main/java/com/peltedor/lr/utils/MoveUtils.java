/*
 * Hands out one shared Vector2 for offsets, so no vector is allocated per call and every caller
 * gets the same object.
 */
package com.peltedor.lr.utils;

import com.badlogic.gdx.math.Vector2;

/**
 * Offsets for the menu slides.
 */
public final class MoveUtils {

    private static final Vector2 temp = new Vector2();

    private MoveUtils() {
    }

    /**
     * Returns a shared vector holding (x, y). The caller reads it at once; the next call overwrites
     * it.
     */
    public static Vector2 offset(float x, float y) {
        return temp.set(x, y);
    }
}
