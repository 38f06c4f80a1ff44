package com.taltato.likemeter.utils;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The icon font, whose glyphs such as "*" and "^" the screens draw as icons.
 */
public class TypefaceHelper {
    /**
     * Loaded once and then kept, since every view gets the same font.
     */
    private static Typeface iconFont;

    public static void applyIconFont(TextView textView) {
        if (iconFont == null) {
            iconFont = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/icons.ttf");
        }
        textView.setTypeface(iconFont);
    }
}
