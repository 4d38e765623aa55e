package com.garlalix.defaultapp.animation.fragment;

import android.view.View;

/**
 * Told when a frame transition starts and when it ends.
 */
public interface TransitionListener {

    void onTransitionStart(View in, View out, boolean isBack);

    void onTransitionEnd(View in, View out, boolean isBack);
}
