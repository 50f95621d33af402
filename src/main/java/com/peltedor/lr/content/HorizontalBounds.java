package com.peltedor.lr.content;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.n;

/**
 * Containment looks at x alone and includes both edges.
 */
public final class HorizontalBounds extends n {

    public HorizontalBounds() {

    }

    public HorizontalBounds(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public boolean containsX(float x) {
        return c <= x && c + e >= x;
    }

    /**
     * point.y is ignored.
     */
    public boolean containsPoint(Vector2 point) {
        return containsX(point.x);
    }

}
