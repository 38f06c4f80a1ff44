/*
 * Picks a standard ad slot size for a measured view size from fixed phone and tablet lists,
 * scoring each candidate by squared Euclidean distance.
 */
package com.bravotra.sdk.util;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class AdSizeMatcher {
    public static double squaredDistance(Point a, Point b) {
        return Math.pow(a.x - b.x, 2.0) + Math.pow(a.y - b.y, 2.0);
    }
    /**
     * The first size is always taken as the starting point, even if it does not fit. A later size
     * replaces it only when it is closer and no wider or taller than the measured size. Example
     * with phone sizes and (320,60): (300,50) scores 500, then (320,50) scores 100 and fits, so it
     * wins. An empty list returns null.
     */
    public static Point nearestSize(Point measuredSize, List<Point> sizes) {
        double distance = -1.0;
        Point nearest = null;
        for (Point size : sizes) {
            double d = squaredDistance(measuredSize, size);
            if (distance == -1.0 || (d < distance && isLargerOrEqual(measuredSize, size))) {
                distance = d;
                nearest = size;
            }
        }
        return nearest;
    }

    public static Point nearestAdSize(Point measuredSize, boolean isTablet) {
        return nearestSize(measuredSize, isTablet ? tabletSizes() : phoneSizes());
    }

    /**
     * Each call builds a new list, so a caller can change it without affecting later calls.
     */
    static public List<Point> phoneSizes() {
        List<Point> sizes = new ArrayList<>();
        sizes.add(new Point(300, 50));
        sizes.add(new Point(320, 50));
        sizes.add(new Point(300, 250));
        sizes.add(new Point(320, 480));
        sizes.add(new Point(480, 320));
        sizes.add(new Point(728, 90));
        sizes.add(new Point(90, 728));
        sizes.add(new Point(600, 1024));
        sizes.add(new Point(1024, 600));
        sizes.add(new Point(768, 1024));
        sizes.add(new Point(1024, 768));
        return sizes;
    }

    static public List<Point> tabletSizes() {
        List<Point> sizes = new ArrayList<>();
        sizes.add(new Point(320, 480));
        sizes.add(new Point(480, 320));
        sizes.add(new Point(600, 1024));
        sizes.add(new Point(1024, 600));
        sizes.add(new Point(768, 1024));
        sizes.add(new Point(1024, 768));
        return sizes;
    }

    public static boolean isLargerOrEqual(Point a, Point b) {
        return a.x >= b.x && a.y >= b.y;
    }
}
