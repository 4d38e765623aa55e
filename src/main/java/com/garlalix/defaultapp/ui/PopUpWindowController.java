/*
 * Lazily builds one transparent web view inside the activity's popup_window_container and reuses
 * it for every popover. show either asks the activity for section data, which comes back later
 * through the handler to showSections, or merges the page and loads the result at once. In both
 * cases the page is loaded before the container is made visible. dismissPopUp and clear only hide
 * the popover or blank it and never remove the view. Link taps inside the popover go to the same
 * handler.
 */
package com.garlalix.defaultapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;

import java.util.List;

/**
 * The popover: a web view shown over the page in the main layout's popup_window_container. It
 * shows the page of a "http://appsurl/popover/<url>" link: the section menu of a sections url, or
 * the merged page of a content url. Links in it go to the activity's handler.
 */
public class PopUpWindowController implements Constants.HandlerConstants {
    private static final String TAG = PopUpWindowController.class.getSimpleName();
    private static final String SECTIONS = "sections/";
    private Activity mActivity;
    private Handler mHandler;
    private ViewGroup mContainer;
    private WebView mWebView;

    public PopUpWindowController(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * A sections url asks the activity for the merged section page, which comes back through 5041
     * to showSections; any other url is merged like a page and shown.
     */
    public void show(String popoverUrl) {
        // The popover url must begin with the POP_OVER_URL prefix, because a fixed number of
        // characters is cut off the front.
        String url = popoverUrl.substring(WebViewHelper.POP_OVER_URL.length());
        Log.d(TAG, "Popover for " + url);
        if (url.contains(SECTIONS)) {
            // The query is dropped and the last path segment is taken as the section, e.g.
            // "news/sections/world?x=1" becomes "news/sections/world", giving "world". Trailing
            // empty pieces are discarded by split, so "sections/world/" also gives "world".
            String[] paths = url.split("\\?")[0].split("/");
            Message message = new Message();
            message.what = HANDLE_POPOVER_SECTIONS;
            ((GarlalixCruzActivity) mActivity).loadSectionDataFromCache(paths[paths.length - 1], mHandler, message);
        } else {
            ((GarlalixCruzActivity) mActivity).getMergedDtosForUrl(url, new MergerManager.MergeListener() {
                @Override
                public void onMergeFinished(int pageType, List<WebviewDto> webviewDtos) {
                    // Only the first merged dto is shown, so the merge must return at least one.
                    String data = webviewDtos.get(0).mergedTemplateData;
                    // The merged result can be a url instead of markup. A url is loaded directly,
                    // and markup goes through loadData with the resources base url.
                    if (data.startsWith("file:///") || data.startsWith("http://") || data.startsWith("https://")) {
                        getWebView().loadUrl(data);
                    } else {
                        loadData(data);
                    }
                    // This has to run after getWebView, which loadData also calls, because
                    // mContainer is assigned only there.
                    showPopUp();
                }

                @Override
                public void onMergeFaild(String errMsg) {
                    // On a failed merge the popover is never shown, and nothing else is reported.
                    Log.d(TAG, "Popover page could not be merged: " + errMsg);
                }
            });
        }
    }

    public void showSections(String html) {
        loadData(html);
        showPopUp();
    }

    public void dismissPopUp() {
        // The container is null until the first show, so dismissing earlier does nothing.
        if (mContainer != null) {
            mContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the popover and drops its page.
     */
    public void clear() {
        dismissPopUp();
        if (mWebView != null) {
            // Loading a blank page drops the content but keeps the view in the container, so the
            // next show reuses it.
            mWebView.loadUrl("about:blank");
        }
    }

    /**
     * Lays the popover out again, for instance after a rotation.
     */
    public void refreshLayout() {
        if (mContainer != null) {
            mContainer.requestLayout();
        }
    }

    private void loadData(String html) {
        // Relative resource paths in the markup resolve against the resources base url joined with
        // the activity's mNetID.
        getWebView().loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
                html, "text/html", "UTF-8", null);
    }

    private void showPopUp() {
        mContainer.setVisibility(View.VISIBLE);
        mContainer.bringToFront();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView getWebView() {
        // Built on first use only. The container lookup and addView happen once, so later calls
        // return the same view.
        if (mWebView == null) {
            mContainer = (ViewGroup) mActivity.findViewById(R.id.popup_window_container);
            mWebView = new PagerWebView(mActivity);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // The transparent background lets the page underneath show through wherever the
            // popover's markup draws nothing.
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setWebChromeClient(new WebViewChromeHelper(mActivity));
            mWebView.setWebViewClient(new WebViewHelper(mActivity, mHandler) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Link handling goes to the overload that takes the handler, so links in the
                    // popover are sent to this controller's handler.
                    return super.shouldOverrideUrlLoading(view, url, mHandler);
                }
            });
            mContainer.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mWebView;
    }
}
