/*
 * Blurs a bitmap by averaging each pixel's channels over a sliding window, three times over rows
 * and then columns, which comes near a gaussian blur. fastBlur copies the pixels into an int array
 * and passes them back and forth through a same-sized buffer. The row pass writes the buffer and
 * the column pass writes back, so after each round the result is in pixels again.
 */
package com.taltato.likemeter.utils;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with three passes of a box blur, which come close to a gaussian blur.
 */
public class FastBlur {

    public static Bitmap fastBlur(Bitmap source, int radius, boolean canReuseInBitmap) {
        // Without reuse the work happens on a mutable copy and the source stays as it was; with
        // reuse the source itself must be mutable for setPixels.
        Bitmap bitmap = canReuseInBitmap ? source : source.copy(source.getConfig(), true);
        if (radius < 1) return bitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, 1, w);
            boxBlur(buffer, pixels, h, w, radius, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Averages each line of `length` pixels (`step` apart, lines `lineStep` apart) over 2 * radius + 1 pixels.
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each sum is divided by the whole window even at the edges, where clamped indexes
                // repeat the end pixel; with radius 1 the window is 3.
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int add = in[start + clamp(i + radius + 1, length) * step];
                int drop = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
