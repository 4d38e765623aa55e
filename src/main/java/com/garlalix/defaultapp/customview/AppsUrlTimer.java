package com.garlalix.defaultapp.customview;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;

import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;

/**
 * Fallback for pages that never report themselves loaded: when the time is up and the page has
 * not been shown, the page is reported as loaded (5005) on its behalf.
 */
public class AppsUrlTimer extends CountDownTimer implements Constants.HandlerConstants {
    private static final String TAG = AppsUrlTimer.class.getSimpleName();
    private Handler mHandler;
    private PagerWebView mWebView;

    public AppsUrlTimer(Activity activity, Handler handler, long millisInFuture, long countDownInterval,
                        PagerWebView webView) {
        super(millisInFuture, countDownInterval);
        mHandler = handler;
        mWebView = webView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (mWebView == null || !mWebView.getJsInterface().isPageShown()) {
            Log.d(TAG, "Page did not report itself loaded in time");
            mHandler.sendEmptyMessage(PAGE_LOADING_FINISHED);
        }
    }
}
