package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "GarlalixAndroid" bridge of a page. Pages report through it that they are loaded, hand over
 * their context, the swipe navigation urls, the share menu url and custom article lists, and run
 * callbacks in the current page. Methods called from JavaScript run off the UI thread, so work on
 * views is posted to the activity.
 */
public class JavaScriptInterface implements Constants.HandlerConstants {
    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    /** Swipe navigation urls last handed over by a page. */
    public static JSONArray sSwipeNavJSONArray = new JSONArray();

    /** Share menu url last set by a page; static so any new instance reads it. */
    private static String sShareMenu;

    private Activity mActivity;
    private Handler mHandler;
    private PagerWebView mWebView;
    private boolean mIsPageShown;
    private boolean mInvokeContextOnLoad;

    public JavaScriptInterface(Activity activity, Handler handler, PagerWebView webView) {
        mActivity = activity;
        mHandler = handler;
        mWebView = webView;
    }

    public String getMshareMenu() {
        return sShareMenu;
    }

    @JavascriptInterface
    public void setMshareMenu(String shareMenu) {
        sShareMenu = shareMenu;
    }

    public boolean isPageShown() {
        return mIsPageShown;
    }

    public void setPageShown(boolean pageShown) {
        mIsPageShown = pageShown;
    }

    /**
     * When set, the page is asked for its context as soon as it reports itself loaded.
     */
    public void setInvokeContextOnLoad(boolean invokeContextOnLoad) {
        mInvokeContextOnLoad = invokeContextOnLoad;
    }

    /**
     * Asks the page for its context; the page answers through setContext.
     */
    public void invokeSetContext() {
        mInvokeContextOnLoad = false;
        Utility.executejavaScript(mActivity.getString(R.string.js_get_context), mWebView, mActivity);
    }

    /**
     * The page has finished loading: it counts as shown, gets its context asked for if that was
     * pending, and the activity is told (5005).
     */
    @JavascriptInterface
    public void appsurlFinish() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Page loaded");
                mIsPageShown = true;
                if (mInvokeContextOnLoad) {
                    invokeSetContext();
                }
                mHandler.sendEmptyMessage(PAGE_LOADING_FINISHED);
            }
        });
    }

    @JavascriptInterface
    public void setContext(final String context) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GarlalixCruzActivity) mActivity).setContext(context, mWebView);
            }
        });
    }

    /**
     * Takes the urls (a JSON array) the pages can be swiped through and lets the activity merge
     * them.
     */
    @JavascriptInterface
    public void prepareSwipeNav(String urls) {
        try {
            sSwipeNavJSONArray = new JSONArray(urls);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GarlalixCruzActivity) mActivity).prepareSwipeNav(sSwipeNavJSONArray);
            }
        });
    }

    @JavascriptInterface
    public void callCallback(final String js) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GarlalixCruzActivity) mActivity).callCallback(js);
            }
        });
    }

    /**
     * Returns the JSON of the article with this item id in the current page's data, or null.
     */
    @JavascriptInterface
    public String getArticleData(String articleId) {
        JSONObject article = ((GarlalixCruzActivity) mActivity).getArticleData(articleId);
        return article == null ? null : article.toString();
    }

    /**
     * Answer to the page's customArticleListCallback: the articles (a JSON array) to merge as the
     * article pages.
     */
    @JavascriptInterface
    public void setArticleArray(String articles) {
        final JSONArray articleArray;
        try {
            articleArray = new JSONArray(articles);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArticleHTMLJSONMerger merger = MergerManager.getInstance(mActivity).mArticleHTMLJSONMerger;
                merger.setArticleArray(articleArray);
                merger.reInitMergeTask();
            }
        });
    }
}
