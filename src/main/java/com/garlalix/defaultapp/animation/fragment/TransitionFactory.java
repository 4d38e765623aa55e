package com.garlalix.defaultapp.animation.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

import com.garlalix.defaultapp.customview.SlidingPanel;

/**
 * Frame transitions by the names used in the user settings ("transitions.defaultTransition",
 * "transitions.config" keys) and in a template's "pageAnimation":
 * "slideLeft" (or "slide"), "slideRight", "slideUp", "slideDown", "fade" and "none".
 * Any other name, or none, gives "slideLeft".
 */
public class TransitionFactory {

    public static Transition getTransition(String name) {
        if ("slideRight".equalsIgnoreCase(name)) {
            return new SlideTransition(-1, 0);
        } else if ("slideUp".equalsIgnoreCase(name)) {
            return new SlideTransition(0, 1);
        } else if ("slideDown".equalsIgnoreCase(name)) {
            return new SlideTransition(0, -1);
        } else if ("fade".equalsIgnoreCase(name)) {
            return new FadeTransition();
        } else if ("none".equalsIgnoreCase(name)) {
            return new NoTransition();
        }
        return new SlideTransition(1, 0);
    }

    /**
     * The incoming frame slides in from the side given by (dirX, dirY) (1 = right or bottom) and
     * pushes the outgoing frame away. On back both move the other way.
     */
    private static class SlideTransition extends Transition {
        private final int mDirX;
        private final int mDirY;

        SlideTransition(int dirX, int dirY) {
            mDirX = dirX;
            mDirY = dirY;
        }

        @Override
        public void animate(View in, View out, boolean isBack, Activity activity, SlidingPanel root) {
            int sign = isBack ? -1 : 1;
            float dx = sign * mDirX * root.getWidth();
            float dy = sign * mDirY * root.getHeight();
            in.setVisibility(View.VISIBLE);
            if (out == null) {
                play(in, out, isBack,
                        ObjectAnimator.ofFloat(in, "translationX", dx, 0),
                        ObjectAnimator.ofFloat(in, "translationY", dy, 0));
            } else {
                play(in, out, isBack,
                        ObjectAnimator.ofFloat(in, "translationX", dx, 0),
                        ObjectAnimator.ofFloat(in, "translationY", dy, 0),
                        ObjectAnimator.ofFloat(out, "translationX", 0, -dx),
                        ObjectAnimator.ofFloat(out, "translationY", 0, -dy));
            }
        }
    }

    /**
     * Going forward the incoming frame fades in over the outgoing one. On back the outgoing frame
     * fades out, uncovering the incoming one.
     */
    private static class FadeTransition extends Transition {
        @Override
        public void animate(View in, View out, boolean isBack, Activity activity, SlidingPanel root) {
            in.setVisibility(View.VISIBLE);
            in.setTranslationY(0f);
            if (isBack && out != null) {
                in.setAlpha(1f);
                play(in, out, isBack, ObjectAnimator.ofFloat(out, "alpha", 1f, 0f));
            } else {
                play(in, out, isBack, ObjectAnimator.ofFloat(in, "alpha", 0f, 1f));
            }
        }
    }

    /**
     * Shows the incoming frame at once.
     */
    private static class NoTransition extends Transition {
        @Override
        public void animate(View in, View out, boolean isBack, Activity activity, SlidingPanel root) {
            in.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onTransitionStart(in, out, isBack);
                mListener.onTransitionEnd(in, out, isBack);
            }
        }
    }
}
