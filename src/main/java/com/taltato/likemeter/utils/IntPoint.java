/*
 * A mutable pair of integer coordinates, x and y.
 */
package com.taltato.likemeter.utils;

public class IntPoint {
    public int x;
    public int y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
