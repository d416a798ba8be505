/*
 * Stores a rectangle as four float edges, all 0 by default, so that it can be serialized inside
 * PhotoItem.bounds.
 */
package app.book.model;

import java.io.Serializable;

public class FloatRect implements Serializable {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public FloatRect() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    public FloatRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Builds a new FloatRect and copies the four edges, so the copy changes independently. It does
     * not call super.clone, so the class needs no Cloneable.
     */
    @Override
    public FloatRect clone() {
        FloatRect rect = new FloatRect();
        rect.left = this.left;
        rect.top = this.top;
        rect.right = this.right;
        rect.bottom = this.bottom;
        return rect;
    }
}
