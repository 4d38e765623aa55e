/*
 * Supplies the pages of a WebViewPager, each an inflated layout around a PagerWebView that is
 * configured, given a JavaScript bridge and loaded from its WebviewDto as an offline notice, an
 * address or inline HTML. During the first load only the current page is built; the others return
 * null until updateOtherPages notifies the pager, which rebuilds them because getItemPosition
 * reports POSITION_NONE for null. scrollToPage pre-builds a page in a loader view, slide animates
 * it in, the animation listener jumps the pager there, and instantiateItem adopts that pre-built
 * layout. setPrimaryItem tracks the shown WebView and asks it for its context; destroyItem tears
 * pages down.
 */
package com.garlalix.defaultapp.adapter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.AdsWebviewClient;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.photoview.PhotoView;

@SuppressWarnings("deprecation")
public class ViewPagerAdapter extends PagerAdapter implements Constants.HandlerConstants {
    public static final String FILE = "file:///";
    /**
     * Static, so every adapter shares it; getView overwrites it with the current time just before
     * each page starts loading.
     */
    public static long mWebViewLoadTime = 0;
    public final String TAG = ViewPagerAdapter.class.getSimpleName();
    private PagerFragment mPagerFragment;
    /**
     * Set back to true by the shared WebViewClient every time any page finishes loading.
     */
    protected boolean mShouldPerformGetContext = true;
    /**
     * Non-null only from scrollToPage until the delayed runnable in moveSlideView clears it. It
     * carries two tags: the target position and, under json_data, a flag that lets slide run once.
     */
    private LinearLayout scrollToView = null;
    /**
     * While true, instantiateItem builds only the pager's current page and returns null for the
     * rest.
     */
    private boolean initialLoad = true;
    private Activity mContext;
    private ArrayList<WebviewDto> mWebviewDtoList;
    private WebViewHelper mWebViewHelper;
    private Handler mHandler;
    private Bundle mBundle;
    private WebViewChromeHelper mChromeHelper;
    /**
     * Set from outside through setCurrentItem; onPageStarted uses it to show the progress dialog
     * only for the current page, and getCurrentPageUrl uses it to index the list.
     */
    private int mCurrentItem;
    private PagerWebView mCurrWebView;

    private static final String SUBSCRIBE = "subscribe";
    private static final String EVENT = "event";
    private static final String JSON = "json";
    public static final String POPOVER = "popover";
    public static final String MAIN_WEB = "mainweb";
    public static final String INTERSTITIAL = "Interstitial";
    /**
     * Shown in place of an interstitial page when no network is available.
     */
    public static final String INTERSTITIAL_NO_NETWORK_MESSAGE = "<html><body style='background:black'><head> <meta " +
            "name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=0'/></head> <div " +
            "style='position: absolute; width:90%;  left:50%; top: 48%; margin-left: -45%; font-size:larger; color:white; text-align:center;'> No Internet Connection. Content can't be downloaded.</div></body>";

    public interface OnPageLoadFinsishListener{
        void OnPageLoad();
    }

    /**
     * The context and handler must be assigned before initializeWebviewhelper runs, because the
     * helper is built from them.
     */
    public ViewPagerAdapter(Activity context, ArrayList<WebviewDto> webviewDtoList, Handler handler, Bundle bundle,
                            PagerFragment pagerFragment) {
        mContext = context;
        mWebviewDtoList = webviewDtoList;
        mHandler = handler;
        mBundle = bundle;
        mChromeHelper = new WebViewChromeHelper(context);
        initializeWebviewhelper();
        mPagerFragment = pagerFragment;
    }

    /**
     * Runs only after scrollToPage has armed the loader view: the flag is stored as Boolean true
     * and is matched through toString, then replaced with the string "false" so a second call does
     * nothing. The page slides in from the side it lies on; if the pager shows page 2 and the
     * target is 5, startX is +width and it comes from the right, and for a target of 1 it is
     * -width.
     */
    public void slide(WebviewDto webviewDto){
        if(webviewDto != null && scrollToView !=null && scrollToView.getTag(R.string.json_data).toString().equalsIgnoreCase("true")) {
            scrollToView.setTag(R.string.json_data,"false");
            Integer page = (Integer)scrollToView.getTag();
            Log.d("View Pager","Sliding to page "+page);
            if(page >= 0) {
                float startX = (page > mPagerFragment.mViewPager.getCurrentItem())?scrollToView.getWidth():-scrollToView.getWidth();
                scrollToView.bringToFront();
                GarlalixCruzActivity.sConsumeEvent = false;
                scrollToView.setTranslationX(startX);
                scrollToView.animate().translationX(0).setStartDelay(100).setDuration(500).setListener(getSlideAnimationListener()).start();
            }
        }
    }

    /**
     * Runs its body only once. Clearing the flag before notifying lets the null placeholders be
     * rebuilt as real pages, because getItemPosition returns POSITION_NONE for them.
     */
    public void updateOtherPages(){
        if(initialLoad) {
            initialLoad = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the target page inside the loader view that sits next to the pager, parks it one
     * pager width to the right and tags it so that slide can animate it and instantiateItem can
     * adopt its layout.
     */
    public void scrollToPage(WebViewPager viewPager, int position) {
        View parent = (View)viewPager.getParent();
        scrollToView = (LinearLayout)parent.findViewById(R.id.warehouse_loader_view);
        scrollToView.setTag(R.string.json_data,true);
        scrollToView.removeAllViews();
        scrollToView.setTag(position);
        scrollToView.setTranslationX(viewPager.getWidth());
        scrollToView.setVisibility(View.VISIBLE);
        final WebviewDto dto = mWebviewDtoList.get(position);
        View child = getView(position, dto, scrollToView);
        scrollToView.addView(child);
    }

    /**
     * The loader view's drawing cache is copied into its background before its children are
     * removed, so the slid-in picture stays visible while the real layout moves into the pager.
     * Removing the children also detaches that layout so it can be added to the pager. The -1 tag
     * stops later instantiateItem calls from matching, and after 50 ms the view is hidden and
     * cleared and the page-load check is turned back on.
     */
    private void moveSlideView() {
        scrollToView.setDrawingCacheEnabled(true);
        scrollToView.setBackground(new BitmapDrawable(mContext.getResources(), Bitmap.createBitmap(scrollToView.getDrawingCache())));
        scrollToView.removeAllViews();
        scrollToView.setTag(-1);
        scrollToView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToView.setVisibility(View.GONE);
                scrollToView = null;
                mPagerFragment.mViewPager.setDisablePageLoadCheck(false);
            }
        }, 50);
    }

    /**
     * When the slide ends, the pager jumps to the tagged position without smooth scrolling, with
     * its page-load check off. That jump makes instantiateItem adopt the pre-built layout.
     */
    public Animator.AnimatorListener getSlideAnimationListener(){
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mPagerFragment.mViewPager.setDisablePageLoadCheck(true);
                int position = (Integer) scrollToView.getTag();
                mPagerFragment.mViewPager.setCurrentItem(position,false);
                mPagerFragment.mViewPager.forceCurrentItem(position);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
    }

    @Override
    public int getCount() {
        return mWebviewDtoList.size();
    }

    /**
     * instantiateItem returns the page view itself as its key, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Nothing is saved, and restoreState ignores its input, so after recreation the pages are
     * rebuilt from the list.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * The context call runs only when the primary page changes to a different WebView, not on
     * every call the pager makes.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            PagerWebView webView = (PagerWebView) ((View) object).findViewById(R.id.pagerWebView1);
            if (webView != null && webView != mCurrWebView) {
                completedUpdates(webView);
            }
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * The interstitial page and any adapter whose fragment is not the activity's current pager
     * fragment are skipped. If the page is already shown the context is sent now; if not, the
     * bridge is told to send it once the page loads.
     */
    public void completedUpdates(PagerWebView webView) {
            mCurrWebView = webView;
            if(!webView.getTag().equals(INTERSTITIAL) && isSameFragment()) {
              if (webView.getJsInterface().isPageShown()) {
                webView.getJsInterface().invokeSetContext();
              } else {
                webView.getJsInterface().setInvokeContextOnLoad(true);
              }
            }
        }

    /**
     * Requires mContext to be a GarlalixCruzActivity; the cast fails for any other activity.
     */
    private boolean isSameFragment() {
        return null != mContext && ((GarlalixCruzActivity)mContext).mPagerFragment == mPagerFragment;
    }

    /**
     * The view the pager already has for the position is used first, then the layout pre-built by
     * scrollToPage, and only then a newly built page. moveSlideView must remove the adopted layout
     * from the loader view before addView here, since a view can have only one parent.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View layout = ((WebViewPager)collection).getViewAt(position);
        final WebviewDto webviewDto = mWebviewDtoList.get(position);
        if(scrollToView != null && scrollToView.getTag().toString().equals(position + "") &&
                (scrollToView.findViewById(R.id.ptr_layout) != null)){
            layout = scrollToView.findViewById(R.id.ptr_layout);
            moveSlideView();
        }
        if ((position != mPagerFragment.mViewPager.getCurrentItem()) && initialLoad) {
            layout = null;
        }else{
            if(layout == null){
                layout = getView(position, webviewDto, collection);
            }
            layout.setTag(position);
            collection.addView(layout, 0);
        }
        return layout;
    }

    /**
     * Only the null placeholders from the first load are reported as gone; super reports every
     * real page as unchanged, so built pages stay even if the list changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return object == null? POSITION_NONE: super.getItemPosition(object);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View getView(int position, WebviewDto webviewDto, ViewGroup rootView) {
        View layout = mContext.getLayoutInflater().inflate(R.layout.pager_webview_layout, rootView, false);
        PagerWebView webView = (PagerWebView) layout.findViewById(R.id.pagerWebView1);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(mChromeHelper);
        webView.setWebViewClient(mWebViewHelper);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setPosition(position);
        webView.setTag(MAIN_WEB);
        webView.setBackgroundColor(Color.WHITE);
        //webview cache changes
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCachePath("/data/data/" + mContext.getPackageName() + "/cache");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        final JavaScriptInterface js = new JavaScriptInterface(mContext, mHandler, webView) ;
        webView.addJavascriptInterface(js, "GarlalixAndroid");
        webView.setJsInterface(js);
        String htmlData = webviewDto.mergedTemplateData;
        webView.setTag(R.string.json_data, webviewDto);
        webView.setPullToRefreshLayout((PullToRefreshLayout) layout.findViewById(R.id.ptr_layout));
        js.setInvokeContextOnLoad(false);
        // Template type 6 is tagged as an interstitial, swaps in AdsWebviewClient for the shared
        // helper and counts as already shown, so completedUpdates skips it.
        if (webviewDto.templateType == 6) {
            webView.setTag(INTERSTITIAL);
            webView.setWebViewClient(new AdsWebviewClient(mContext, null));
            webView.getJsInterface().setPageShown(true);
        }
        mWebViewLoadTime=System.currentTimeMillis();
        // Type 6 with no network gets the offline notice; with a network it goes on to the address
        // or markup branches like any other page.
        if(webviewDto.templateType == 6 && !Utility.isNetworkAvailable(mContext)){
            Log.d("WEBVIEWLOAD", "Loading interstital Data in the Webview :"+ webView.getTag() );
            webView.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, INTERSTITIAL_NO_NETWORK_MESSAGE, "text/html", "UTF-8", null);
        } else if (htmlData.startsWith(FILE) || htmlData.startsWith("http://") || htmlData.startsWith("https://")) {
            Log.d("WEBVIEWLOAD", "Loading url in the Webview :"+ webView.getTag() );
            if (htmlData.startsWith("http://")) {
                // a cleartext page gets no local files, and the app's bridge only from the app's own content server
                webView.getSettings().setAllowFileAccess(false);
                if (!Uri.parse(mContext.getString(R.string.base_url)).getHost().equalsIgnoreCase(Uri.parse(htmlData).getHost())) {
                    webView.removeJavascriptInterface("GarlalixAndroid");
                }
            }
            webView.loadUrl(htmlData);
        }
        else {
            Log.d("WEBVIEWLOAD", "Loading Data in the Webview :"+ webView.getTag() );
            webView.loadDataWithBaseURL(mContext.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID, htmlData, "text/html", "UTF-8", null);
        }

        // Events published to the observer are passed to this page's scripts. The template is
        // looked up from the adapter-wide bundle, not from this page's dto, and its "subscribe"
        // object maps event names to script function names. For a publish map holding
        // event=cartUpdated and json={...}, and a subscription "cartUpdated":"onCart", js_publish
        // is formatted with onCart and that json and run in this WebView. A JSONException, for
        // example from a missing "subscribe" key, ends the callback silently.
        webView.setObsever();
        webView.setObserverCallback(new ObserverCallback() {
            @Override
            public void handleCallback(Bundle bundle) {
                TemplateManager manager = TemplateManager.getInstance(mContext);
                Template template = manager.getTemplateBy(mBundle.getString("templateType"), mBundle.getString("page_name"));
                if (template != null && template.sectionSetting != null) {
                    try {
                        Log.d("OBSERVER" , " tag : "+ webView.getTag());
                        JSONObject jsonObject = (JSONObject) template.sectionSetting.jsonObject.get(SUBSCRIBE);
                        Map<String, String> map = (Map<String, String>) bundle.get("publish");
                        Set<Map.Entry<String, String>> set = map.entrySet();
                        Iterator<Map.Entry<String, String>> it = set.iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> me = it.next();
                            String key = me.getKey();
                            String value = me.getValue();
                            if (key.equalsIgnoreCase(EVENT) && jsonObject.has(value)) {
                                String function = (String) jsonObject.get(value);
                                String callback = mContext.getString(R.string.js_publish, function, map.get(JSON));
                                Log.d(TAG , ": "+ callback +": "+ webView.getTag());
                                Utility.executejavaScript(callback, webView, mContext);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        });
        return layout;
    }

    /**
     * Collects the stored hash for each hash name in the page's template and puts them, as Gson
     * JSON, into the ohash_script string inserted before every "</head>". With names a and b the
     * map is {"a": hash of a, "b": hash of b}; if the template has no hash names, the HTML comes
     * back unchanged.
     */
    private String addHash(int position, String htmlData) {
        Template template = TemplateManager.getInstance(mContext).getTemplate(mWebviewDtoList.get(position).templateName);
        List<String> hashNames = template.sectionSetting.hashValues;
        PreferencesManager preferences = PreferencesManager.instance(mContext);
        if (hashNames != null) {
            Map<String, String> map = new HashMap<String, String>();
            for (String string : hashNames) {
                map.put(string, preferences.getHash(string));
            }
            Gson gson = new Gson();
            htmlData = htmlData.replace("</head>", mContext.getString(R.string.ohash_script, gson.toJson(map)) + "</head>");
        }
        return htmlData;
    }

    /**
     * One helper serves every page built by getView except interstitials, so its callbacks get the
     * page from the view argument.
     */
    private void initializeWebviewhelper() {
        mWebViewHelper = new WebViewHelper(mContext, mHandler) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PagerWebView webView = (PagerWebView)view;
                // The progress dialog is shown only for the current page, while the activity is
                // not finishing and mFromWorkspace is off.
                if(!mContext.isFinishing() && webView.getPosition() == mCurrentItem && !GarlalixCruzActivity.mFromWorkspace) {
                    Utility.displayProgressDailog((FragmentActivity)mContext);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true for this one exact address stops the WebView from loading it;
                    // every other address goes to the helper's overload that also takes the
                    // handler.
                    if(!url.equals("file:///android_asset/webkit/"))
                        return super.shouldOverrideUrlLoading(view, url, mHandler);
                    else
                        return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mShouldPerformGetContext = true;
                // Stores the finished page in the helper's mWebView field and marks it loaded
                // before the base class handles the event.
                mWebView = (PagerWebView) view;
                PagerWebView webView = (PagerWebView) view;
                webView.loadingFinished(true);
                super.onPageFinished(view, url);
            }
        };
    }

    @Override
    public void destroyItem(final ViewGroup collection, int position, final Object v) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    ((WebViewPager) collection).removeView((View) v);
                    PagerWebView webView = (PagerWebView) ((View) v).findViewById(R.id.pagerWebView1);
                    if(webView != null){
                        webView.loadUrl("about:blank");
                        webView.destroy();
                    }
                    PhotoView bgView = (PhotoView) ((PullToRefreshLayout) v).findViewById(R.id.webview_background);
                    if(bgView != null) {
                        bgView.setImageResource(0);
                        ((PullToRefreshLayout) v).removeAllViews();
                    }
                    unbindDrawables((View) v);
                }
            }
        });
    }

    /**
     * Depth first, it detaches each background drawable's callback so the drawable keeps no link
     * to its view. The children are visited before removeAllViews, which would otherwise leave
     * getChildCount at zero.
     */
    protected void unbindDrawables(View view) {
        Log.d(TAG, "unbindDrawables >>>> " + view);
        if (null != view) {
            if (null != view.getBackground())
                view.getBackground().setCallback(null);
            if (view instanceof ViewGroup) {

                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    unbindDrawables(((ViewGroup) view).getChildAt(i));

                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * With append false the list is emptied first, replacing all pages. The pager is not notified
     * here, so notifyDataSetChanged must follow before the pager sees the new count.
     */
    public void addItems(ArrayList<WebviewDto> webviewDto, boolean append) {
        if (!append)
            mWebviewDtoList.clear();
        mWebviewDtoList.addAll(webviewDto);
    }

    public PagerWebView getCurrentWebview() {
        return mCurrWebView;
    }

    /**
     * Any exception becomes a null result; with an empty list and mCurrentItem 0, for example, the
     * index is out of range and null is returned.
     */
    public String getCurrentPageUrl() {
        String url = null;
        try {
            Log.d("SWIPE_NAV", "mCurrentItem " + " " + mCurrentItem + " url " + " " + mWebviewDtoList.get(mCurrentItem).url);
            url = mWebviewDtoList.get(mCurrentItem).url;
        } catch (Exception e) {
        }
        return url;
    }

}
