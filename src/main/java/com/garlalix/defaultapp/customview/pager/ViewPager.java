package com.garlalix.defaultapp.customview.pager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pager: the support ViewPager, with a public populate(). Its OnPageChangeListener and
 * PageTransformer are the support library's nested types.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The support pager's own populate() is package-private. This asks for a layout pass, in which
     * the support pager creates and positions the pages around the current item.
     */
    public void populate() {
        requestLayout();
        invalidate();
    }
}
