/*
 * Routes each touch through two passes: the intercept hook and this layout's own touch handler.
 * Each pass first closes the workspace menu when the touch lands outside it, then decides whether
 * to consume the event. Menu state lives in static fields of GarlalixCruzActivity, and
 * BaseActivity.IS_TABLET picks between the tablet popover and the phone sliding drawer. Closing
 * runs only when the enable_workspace_app boolean resource is true, while consuming depends only
 * on sConsumeEvent.
 */
package com.garlalix.defaultapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.ui.BaseActivity;

/**
 * Closes the workspace menu popover or sliding drawer on outside touches. It swallows touches off
 * the menu while GarlalixCruzActivity.sConsumeEvent is set and records the last passed-through touch
 * position.
 */
public class EventHandlingFramelayout extends FrameLayout {

    private static final String TAG = EventHandlingFramelayout.class.getSimpleName();

    /**
     * Last touch position seen by the intercept hook, in this layout's coordinates, shared by all
     * instances; consumed touches do not update it.
     */
    public static float sYpos;
    public static float sXpos;

    public EventHandlingFramelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EventHandlingFramelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventHandlingFramelayout(Context context) {
        super(context);
    }

    /**
     * Tests against the view's on-screen rectangle with strict bounds, so a point exactly on an
     * edge counts as outside. A null or non-visible view never contains the point.
     */
    private boolean isPointInsideView(float x, float y, View view) {

        int location[] = new int[2];

        if (view == null) {
            return false;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        return ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view
                .getHeight())));
    }

    private boolean isTouchNotOnGVMenu(MotionEvent event) {
        View menuView = null;

        // On tablets the menu is a child found by id and the popover is the separate tab popover;
        // on phones both checks use the sliding drawer.
        if (BaseActivity.IS_TABLET) {
            menuView = findViewById(R.id.ws_tab_menu);
        } else {
            menuView = GarlalixCruzActivity.mSlidingDrawer;
        }

        View popoverView = null;

        if (BaseActivity.IS_TABLET) {
            popoverView = GarlalixCruzActivity.mWSTabMenuPopover;
        } else {
            popoverView = GarlalixCruzActivity.mSlidingDrawer;
        }

        // Raw coordinates are screen-based, matching the getLocationOnScreen values that
        // isPointInsideView compares against.
        return !(isPointInsideView(event.getRawX(), event.getRawY(), menuView) || isPointInsideView(
                event.getRawX(), event.getRawY(), popoverView));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (getResources().getBoolean(R.bool.enable_workspace_app)) {

            if (BaseActivity.IS_TABLET) {
                if (GarlalixCruzActivity.mWSTabMenuPopover != null) {
                    if (GarlalixCruzActivity.mWSTabMenuPopover.getVisibility() == View.VISIBLE) {

                        // Closes the popover for touches above its top edge or to its left or
                        // right; a touch below it leaves it open. The event coordinates are local
                        // to this layout, while the popover's are relative to its own parent.
                        if (ev.getY() < GarlalixCruzActivity.mWSTabMenuPopover.getY()
                                || ev.getX() < GarlalixCruzActivity.mWSTabMenuPopover.getX()
                                || ev.getX() > GarlalixCruzActivity.mWSTabMenuPopover.getX()
                                                + GarlalixCruzActivity.mWSTabMenuPopover.getWidth()) {
                            GarlalixCruzActivity.mWSTabMenuPopover.setVisibility(View.GONE);
                            GarlalixCruzActivity.mIsTabPopOverVisible = false;
                        }
                    }
                }
            } else {
                if (GarlalixCruzActivity.mSlidingDrawer != null) {
                    // The drawer closes only for touches above its top edge.
                    if (GarlalixCruzActivity.mSlidingDrawer.isOpened()
                            && ev.getY() < GarlalixCruzActivity.mSlidingDrawer.getY()) {
                        GarlalixCruzActivity.mSlidingDrawer.close();
                    }
                }
            }
        }

        /* eat the event */
        if (GarlalixCruzActivity.sConsumeEvent && isTouchNotOnGVMenu(ev)) {
            Log.d("TOUCH", "Touch event consumend so no input will be taken");
            return true;
        }
        // Returning true above makes the framework send children ACTION_CANCEL and deliver the
        // rest of the gesture to onTouchEvent. Only touches that pass through reach this point and
        // update the stored position.
        sXpos = ev.getX();
        sYpos = ev.getY();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Repeats the intercept checks because this handler also receives events that no child
        // consumed, and the events that follow an intercept.
        if (getResources().getBoolean(R.bool.enable_workspace_app)) {
            if (BaseActivity.IS_TABLET) {
                if (GarlalixCruzActivity.mWSTabMenuPopover != null) {
                    if (GarlalixCruzActivity.mWSTabMenuPopover.getVisibility() == View.VISIBLE) {

                        if (event.getY() < GarlalixCruzActivity.mWSTabMenuPopover.getY()
                                || event.getX() < GarlalixCruzActivity.mWSTabMenuPopover.getX()
                                || event.getX() > GarlalixCruzActivity.mWSTabMenuPopover.getX()
                                                + GarlalixCruzActivity.mWSTabMenuPopover.getWidth()) {
                            GarlalixCruzActivity.mWSTabMenuPopover.setVisibility(View.GONE);
                            GarlalixCruzActivity.mIsTabPopOverVisible = false;
                        }
                    }
                }
            } else {
                if (GarlalixCruzActivity.mSlidingDrawer != null) {
                    if (GarlalixCruzActivity.mSlidingDrawer.isOpened()
                            && event.getY() < GarlalixCruzActivity.mSlidingDrawer.getY()) {
                        GarlalixCruzActivity.mSlidingDrawer.close();
                    }
                }
            }
        }

        if (GarlalixCruzActivity.sConsumeEvent && isTouchNotOnGVMenu(event)) {
            // Returning true keeps the rest of the gesture coming to this layout instead of
            // passing it to the parent.
            return true;
        }
        return super.onTouchEvent(event);
    }

}
