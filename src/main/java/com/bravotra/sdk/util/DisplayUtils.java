/*
 * Converts between dp and pixels using the display's densityDpi over the 160 dpi baseline, and
 * reports the screen size in dp.
 */
package com.bravotra.sdk.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * Rounds up: at 480 dpi the factor is 3, so 50.1 dp gives 150.3 and returns 151.
     */
    public static int dpToPx(float dp, Context context){
        float pixels = dp * (getDensityDpi(context) / 160f);
        return (int)Math.ceil(pixels);
    }

    private static float getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float pxToDp(float px, Context context){
        return px / (getDensityDpi(context) / 160f);
    }

    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The cast truncates: 1080 px at 420 dpi is about 411.4 dp and becomes 411.
        int width = (int) DisplayUtils.pxToDp(point.x, context);
        int height = (int) DisplayUtils.pxToDp(point.y, context);
        return new Point(width, height);
    }
}
