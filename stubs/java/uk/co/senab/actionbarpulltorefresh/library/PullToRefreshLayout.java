/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout
 * (uk.co.senab.actionbarpulltorefresh.library), which no registry serves. Here it is a FrameLayout
 * holding the page. Once set up, a downward touch drag that starts while no child can scroll up and
 * goes further than the set fraction of the layout's height shows the header view (inflated from
 * the header layout on top of the children) and calls the listener; setRefreshComplete hides the
 * header again. While disabled or refreshing, touches are left to the children.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private OnRefreshListener mListener;
    private View mHeaderView;
    private float mScrollDistance;
    private boolean mRefreshing;
    // Y of the touch-down that may become a pull; -1 when the current touch cannot.
    private float mDownY = -1;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Activity activity, Options options, OnRefreshListener listener) {
        mListener = listener;
        mScrollDistance = options.scrollDistance;
        mHeaderView = LayoutInflater.from(activity).inflate(options.headerLayout, this, false);
        mHeaderView.setVisibility(View.GONE);
        addView(mHeaderView);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or hides the header; it does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (mHeaderView != null) {
            mHeaderView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkPull(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        checkPull(ev);
        // Keep receiving the gesture while a pull can still start.
        return mDownY >= 0 || super.onTouchEvent(ev);
    }

    private boolean checkPull(MotionEvent ev) {
        if (!isEnabled() || mListener == null || mRefreshing) {
            mDownY = -1;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = canChildScrollUp() ? -1 : ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0 && ev.getY() - mDownY > mScrollDistance * getHeight()) {
                    mDownY = -1;
                    setRefreshing(true);
                    mListener.onRefreshStarted(this);
                    return true;
                }
                return false;
            default:
                mDownY = -1;
                return false;
        }
    }

    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderView && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
