package com.garlalix.defaultapp.animation.viewpager;

import android.app.Activity;
import android.view.View;

import com.garlalix.defaultapp.customview.pager.ViewPager;

/**
 * Page transformers for the article pager.
 */
public class TransitionFactory {

    private static final float MIN_SCALE = 0.75f;

    /**
     * A depth transition across the width of rightPane, the pane holding the pager: the page on
     * the left moves as usual, the page on the right stays in place, fading out and shrinking as
     * it is uncovered. Install with reverse drawing order so the left page is drawn on top.
     */
    public static ViewPager.PageTransformer getTransition(Activity activity, final View rightPane) {
        return new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position <= 0 || position >= 1) {
                    page.setAlpha(position <= -1 || position >= 1 ? 0f : 1f);
                    page.setTranslationX(0);
                    page.setScaleX(1);
                    page.setScaleY(1);
                } else {
                    float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
                    page.setAlpha(1 - position);
                    page.setTranslationX(rightPane.getWidth() * -position);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                }
            }
        };
    }
}
