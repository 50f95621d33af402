/*
 * A libGDX Rectangle whose containment tests use only the horizontal extent, ignoring y and
 * height.
 */
package com.peltedor.lr.content;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Rectangle;

public final class HorizontalBounds extends Rectangle {

    public HorizontalBounds() {

    }

    public HorizontalBounds(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    /**
     * Both edges are inclusive.
     */
    public boolean containsX(float x) {
        return this.x <= x && this.x + this.width >= x;
    }

    public boolean containsPoint(Vector2 point) {
        return containsX(point.x);
    }

}
