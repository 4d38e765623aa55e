package com.garlalix.defaultapp.animation.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.view.View;

import com.garlalix.defaultapp.customview.SlidingPanel;

import java.util.Map;

/**
 * A switch between two frames: the incoming frame "in" replaces "out". On back the movement runs
 * the other way. The listener hears the start and the end.
 */
public abstract class Transition {

    private static final long DEFAULT_DURATION = 300;

    protected TransitionListener mListener;
    protected long mDuration = DEFAULT_DURATION;

    /**
     * config is this transition's entry of the user settings' transitions (may be null). A
     * "duration" value in it, in milliseconds, replaces the default duration.
     */
    public void init(Object config, TransitionListener listener) {
        mListener = listener;
        if (config instanceof Map && ((Map<?, ?>) config).get("duration") != null) {
            mDuration = (long) Double.parseDouble(((Map<?, ?>) config).get("duration").toString());
        }
    }

    public abstract void animate(View in, View out, boolean isBack, Activity activity, SlidingPanel root);

    /**
     * Runs the animators together, telling the listener at the start and at the end.
     */
    protected void play(final View in, final View out, final boolean isBack, Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(mDuration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mListener != null) {
                    mListener.onTransitionStart(in, out, isBack);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.onTransitionEnd(in, out, isBack);
                }
            }
        });
        set.start();
    }
}
