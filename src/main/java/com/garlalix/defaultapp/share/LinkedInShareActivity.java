/*
 * Shows the URL passed in the launching intent in a full-screen WebView placed under an inflated
 * header that holds a back button, a progress indicator and three blinking dots. onCreate stores
 * the URL in mUrl before building the view, because getView loads mUrl. getView calls
 * initializeHandlers before it attaches the WebViewClient, so mHandler and hideProgressRunnable
 * already exist when page callbacks use them. Each page start shows the progress indicator and
 * cancels any pending hide; each page finish injects a max-width script and hides the indicator
 * 500 ms later. The activity finishes on any pause, on the back button, or when the page closes
 * its window.
 */
package com.garlalix.defaultapp.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

/**
 * Class to handle linkedin sharing
 */
public class LinkedInShareActivity extends BaseActivity{
    /**
     * Set from the intent extra in onCreate before getView runs, because getView loads this value.
     */
    private String mUrl;
    private WebView mWebView;
    private Handler mHandler;
    private Runnable hideProgressRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent       = getIntent();
        String url          = intent.getStringExtra(Constants.BundleKeys.EXTERNAL_WEBVIEW_URL);
        mUrl = url;
        // getView creates mWebView, so the loadUrl call that follows must come after this line.
        setContentView(getView());
        mWebView.loadUrl(url);
        Utility.setActivity(LinkedInShareActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The blank page is loaded only when finishing has already begun, for example after the
        // back button or onCloseWindow; finish() below then runs on every pause anyway.
        if (isFinishing() && mWebView != null) {
            mWebView.loadUrl("about:blank");
        }
        finish();
    }

    private View getView() {
        RelativeLayout layout = new RelativeLayout(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so its layout params are set explicitly further down.
        final View topView = inflater.inflate(R.layout.linkedin_browser_header, null);
        // Must run before getWebviewClient, whose callbacks post and remove hideProgressRunnable
        // on mHandler.
        initializeHandlers(topView);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE keeps the page from being dragged or scrolled by touch,
                // while down and up events return false and still reach the page, so taps work.
                if (event.getAction()==MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        mWebView.setWebViewClient(getWebviewClient(topView));

        mWebView.setWebChromeClient(getWebChromeHelper());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topView.setLayoutParams(topLayoutParams);

        // Anchors the WebView below the header by the header root's id.
        layoutParams.addRule(RelativeLayout.BELOW, topView.getId());
        layout.addView(topView);
        topView.findViewById(R.id.linkedin_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setAnimations(topView);
        mWebView.setLayoutParams(layoutParams);
        mWebView.loadUrl(mUrl);
        layout.addView(mWebView);
        return layout;
    }

    private void setAnimations(final View topView) {
        // Fades from fully opaque to transparent over 1000 ms and then reverses, repeating
        // forever; the three dots are started 0, 1000 and 2000 ms apart.
        final Animation blink = new AlphaAnimation(1.0f, 0.0f);
        blink.setDuration(1000);
        blink.setInterpolator(new LinearInterpolator());
        blink.setRepeatCount(Animation.INFINITE);
        blink.setRepeatMode(Animation.REVERSE);
        topView.findViewById(R.id.linkedin_loading_dot1).startAnimation(blink);
        // A Handler made with no arguments posts to the looper of the calling thread, here the
        // main thread running onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_loading_dot2).startAnimation(blink);
            }
        }, 1000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_loading_dot3).startAnimation(blink);
            }
        }, 2000);
    }

    private WebViewChromeHelper getWebChromeHelper() {
        return new WebViewChromeHelper(this) {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                LinkedInShareActivity.this.finish();
            }
        };
    }

    private WebViewClient getWebviewClient(final View topView) {
        return new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cancelling the queued hide keeps a hide posted by an earlier page finish from
                // hiding the indicator while a redirect or next page is still loading.
                topView.findViewById(R.id.linkedin_progress).setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(hideProgressRunnable);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including link taps and redirects, is loaded in this same
                // WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each finished page, so each newly loaded page gets the width rule
                // again.
                shareIntentFix();
                // Waits 500 ms before hiding; if another page starts within that time,
                // onPageStarted removes this callback.
                mHandler.postDelayed(hideProgressRunnable, 500);
            }
        };
    }
    private void initializeHandlers(final View topView) {
        // Bound to the thread that calls getView from onCreate, so the hide runnable runs on the
        // UI thread.
        mHandler = new Handler(){};
        hideProgressRunnable = new Runnable() {
            @Override
            public void run() {
                topView.findViewById(R.id.linkedin_progress).setVisibility(View.GONE);
            }
        };
    }
    protected void shareIntentFix(){
        // Caps the page body at the width of the WebView so the content does not overflow
        // sideways.
        String injectCodeToHaveMaxWidthInPage = "document.body.style.maxWidth='100%';";
        Log.d("Executing Script", injectCodeToHaveMaxWidthInPage);
        Utility.executejavaScript(injectCodeToHaveMaxWidthInPage,mWebView,this);
    }
}
