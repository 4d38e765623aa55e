package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.util.Log;

/**
 * WebViewClient of ad pages (interstitials). A click on the ad opens its link outside the app.
 */
public class AdsWebviewClient extends WebViewClient {
    private static final String TAG = AdsWebviewClient.class.getSimpleName();
    private Activity mActivity;

    /**
     * The pager passes no handler: an ad page sends the app no messages.
     */
    public AdsWebviewClient(Activity activity, Handler handler) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "Ad clicked: " + url);
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * An ad page in the pager reports its end of loading like the other pages.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof PagerWebView) {
            ((PagerWebView) view).loadingFinished(true);
        }
    }
}
