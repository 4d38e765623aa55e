package com.garlalix.defaultapp.customview.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;

/**
 * Pager of web pages. ViewPagerAdapter tags each page root with its Integer position, so a page
 * can be looked up by position. Until the current page's web view has loaded, swipes are ignored,
 * unless the page load check is disabled.
 */
public class WebViewPager extends ViewPager {

    public static final int RIGHT = 1;
    private static final int LEFT = -1;

    private static int sLastScrollDirection = RIGHT;

    private boolean mDisablePageLoadCheck;
    private float mLastScrollPosition;

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * RIGHT when the last scroll moved towards higher positions (the next page), else LEFT.
     */
    public static int getLastScrollDirection() {
        return sLastScrollDirection;
    }

    public void setDisablePageLoadCheck(boolean disable) {
        mDisablePageLoadCheck = disable;
    }

    /**
     * Makes item the current page without animation, and lays the pages out again even when the
     * pager already shows it.
     */
    public void forceCurrentItem(int item) {
        if (getCurrentItem() != item) {
            setCurrentItem(item, false);
        }
        populate();
    }

    /**
     * Returns the attached page view for that adapter position, or null.
     */
    public View getViewAt(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof Integer && (Integer) tag == position) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        float scrollPosition = position + offset;
        if (scrollPosition != mLastScrollPosition) {
            sLastScrollDirection = scrollPosition > mLastScrollPosition ? RIGHT : LEFT;
            mLastScrollPosition = scrollPosition;
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mDisablePageLoadCheck && !isCurrentPageLoaded()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDisablePageLoadCheck && !isCurrentPageLoaded()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A page counts as loaded when its web view finished loading or its page is marked shown
     * (interstitial pages are marked shown up front).
     */
    private boolean isCurrentPageLoaded() {
        View page = getViewAt(getCurrentItem());
        PagerWebView webView = page == null ? null : (PagerWebView) page.findViewById(R.id.pagerWebView1);
        return webView == null || webView.isLoadingFinished() || webView.getJsInterface().isPageShown();
    }
}
