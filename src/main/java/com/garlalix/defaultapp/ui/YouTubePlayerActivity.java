/*
 * Plays the video whose URL arrives in the WebViewHelper.YOUTUBE_URL intent extra by loading it in
 * a WebView with JavaScript enabled. The WebView is paused and resumed along with the activity.
 * When the screen closes, the start time and URL are passed to the analytics instance.
 */
package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;

/**
 * Plays a YouTube video (the WebViewHelper.YOUTUBE_URL extra, an embed URL) in a plain WebView.
 */
public class YouTubePlayerActivity extends BaseActivity {

    private static final String TAG = YouTubePlayerActivity.class.getSimpleName();

    private WebView mWebView;
    private String mVideoUrl;
    private Date mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerview_demo);
        // This records the class as the activity now in front; Utility.getPreviousActivity returns
        // it later.
        Utility.setActivity(YouTubePlayerActivity.class);

        mVideoUrl = getIntent().getStringExtra(WebViewHelper.YOUTUBE_URL);
        Log.d(TAG, "youtube url: " + mVideoUrl);
        // This is taken once, when the activity is created, and is passed unchanged to
        // reportVideoView in finish.
        mStartTime = new Date();

        mWebView = (WebView) findViewById(R.id.youtube_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(mVideoUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the playback while the screen is hidden.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void finish() {
        // The analytics instance can be null. In that case no view is reported, but the activity
        // still finishes.
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportVideoView(mStartTime, mVideoUrl);
        }
        super.finish();
    }
}
