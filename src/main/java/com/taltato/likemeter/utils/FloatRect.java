package com.taltato.likemeter.utils;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A rectangle given by its corner and size, as the result cards lay out their parts.
 */
public class FloatRect {
    public float left;
    public float top;
    public float width;
    public float height;

    public FloatRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * RectF takes the right and bottom edges, not the size.
     */
    public RectF toRectF() {
        return new RectF(left, top, left + width, top + height);
    }

    public Rect toRect() {
        // Each edge is rounded on its own, so left 0.4 and width 1.2 give a Rect 2 wide, not 1.
        return new Rect(Math.round(left), Math.round(top), Math.round(left + width), Math.round(top + height));
    }

    /**
     * Only the corner moves; the size stays.
     */
    public void offset(float dx, float dy) {
        left += dx;
        top += dy;
    }
}
