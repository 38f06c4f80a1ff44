// Stand-in for the outside parallax scroll view (com.nirhart parallaxscroll): a plain ScrollView, no parallax.
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * No parallax effect here.
 */
public class ParallaxScrollView extends ScrollView {
    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
