/*
 * A WebView page for a pager that tracks its pager position and loading state, passes app-wide
 * Observable broadcasts to an ObserverCallback, and drives pull-to-refresh by calling named
 * functions on the page's oTmpl object. The page's WebviewDto is stored as the R.string.json_data
 * tag. setPullToRefresh reads that tag and the section settings to decide which refresh directions
 * are on, and setUpPullToRefresh applies the header styling. The JavaScriptInterface must be set
 * before any setTag call, the PullToRefreshLayout must be attached before refresh is configured,
 * and the ObserverCallback must be set before the observable notifies. Pulling down and scrolling
 * to the bottom each run their configured callback.
 */
package com.garlalix.defaultapp.customview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshDto;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PagerWebView extends WebView implements Constants.HandlerConstants, Observer, Serializable,
        OnRefreshListener {
    private static final long serialVersionUID = 1L;
    /**
     * Set by loadingFinished and read by isLoadingFinished.
     */
    private boolean mIsFinish;
    private int mPosition;
    private OnLoadingFinishedListener mFinishedListener;
    public BaseApplication mBaseApplication;
    public ObserverCallback mObserverCallback;
    private JavaScriptInterface jsInterface;
    private PullToRefreshLayout mPullToRefreshLayout;
    private Handler mPullUpHandler;
    /**
     * Stays null until setUpPullToRefresh gets a non-null RefreshDto; the scroll handler
     * null-checks it and the pull-down handler relies on the layout being enabled only when its
     * pullDown is present.
     */
    private RefreshDto mRefreshItem;
    private Context mContext;

    public WebviewDto getDto() {
        // Returns null when no DTO has been tagged yet, and throws ClassCastException if that tag
        // holds another type.
        return (WebviewDto) getTag(R.string.json_data);
    }

    public static interface OnLoadingFinishedListener {
        public void onLoadingFinished(int pos);
    }

    public void setOnLoadingFinishedListener(OnLoadingFinishedListener listener) {
        mFinishedListener = listener;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public void setTag(int key, Object tag) {
        // Runs for every tag key, not only the DTO key, so tagging new page data marks the page as
        // not shown and asks the interface to invoke its context on the next load; getJsInterface
        // must already be non-null.
        getJsInterface().setPageShown(false);
        getJsInterface().setInvokeContextOnLoad(true);
        super.setTag(key, tag);

    }

    public void setPullToRefresh() {
        try {
            // Any failure from here on, such as a missing DTO, a null section setting or an
            // unparsable colour in setUpPullToRefresh, lands in the catch and leaves
            // pull-to-refresh disabled.
            WebviewDto dto = (WebviewDto) getTag(R.string.json_data);
            Log.d("PagerWebview", "Setting up pull to refresh for " + dto.templateName);
            SectionSetting sectionSetting = Utility.getSectionSettings(dto.mergedTemplateData);
            // The forced defaults apply only when the section has no refresh block; with one, both
            // flags are false and its own enabled values decide. Example: no block on the home
            // page URL forces pull-down on.
            boolean forcePullDown = sectionSetting.refresh == null ? isHomePage(dto) : false;
            boolean forcePullup = sectionSetting.refresh == null ? isArticles(dto) : false;
            RefreshDto refreshItem = sectionSetting.refresh == null ? new RefreshDto() : sectionSetting.refresh;
            setUpPullToRefresh((Activity) mContext, refreshItem, forcePullDown, forcePullup);
        } catch (Exception e) {
            if (mPullToRefreshLayout != null)
                mPullToRefreshLayout.setEnabled(false);
        }

    }

    private boolean isHomePage(WebviewDto dto) {
        // Compared ignoring case, so a URL that differs only in letter case still counts as the
        // home page.
        return dto.url.equalsIgnoreCase(PreferencesManager.instance(getContext()).getOriginalHomePageUrl());
    }

    private boolean isArticles(WebviewDto dto) {
        return dto.templateType == 2
                || dto.templateType == 3;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PagerWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PagerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public PagerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PagerWebView(Context context) {
        super(context);
        mContext = context;
    }

    public boolean isLoadingFinished() {
        return mIsFinish;
    }

    public void loadingFinished(boolean isFinished) {
        // A listener is told only on a true value, and before the flag is stored, so a listener
        // calling isLoadingFinished still sees the previous value.
        if (isFinished) {
            if (mFinishedListener != null)
                mFinishedListener.onLoadingFinished(mPosition);
        }
        mIsFinish = isFinished;
    }

    /**
     * mContext must be a GarlalixCruzActivity. Repeated calls do not register twice, because
     * java.util.Observable ignores an observer it already holds.
     */
    public void setObsever() {
        // The first call resolves the application through the activity and keeps it; later calls
        // reuse it.
        if (mBaseApplication == null) {
            mBaseApplication = (BaseApplication) ((GarlalixCruzActivity) mContext).getApplication();
            mBaseApplication.getObserver().addObserver(this);
        } else {
            mBaseApplication.getObserver().addObserver(this);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("OBSERVER", "calledUpdate");
        // Assumes every notification carries a Bundle and that setObserverCallback has run;
        // otherwise this throws.
        mObserverCallback.handleCallback((Bundle) data);
    }

    public void setObserverCallback(ObserverCallback callback) {
        this.mObserverCallback = callback;
    }

    public JavaScriptInterface getJsInterface() {
        return jsInterface;
    }

    public void setJsInterface(JavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public void setUpPullToRefresh(Activity activity, RefreshDto refreshDto, boolean forcePullDown, boolean forcePullup) {
        if (refreshDto != null) {
            mRefreshItem = refreshDto;
            // Writes into the shared RefreshDto and can only switch pull-up on, never off:
            // forcePullup true with enabled false gives true, and false with true stays true.
            mRefreshItem.pullUp.enabled = forcePullup || mRefreshItem.pullUp.enabled;
            // Pull-down is enabled only when its settings exist, which keeps onRefreshStarted from
            // reading a null pullDown.
            if (refreshDto.pullDown != null && (forcePullDown || refreshDto.pullDown.enabled)) {
                mPullToRefreshLayout.setEnabled(true);
                if (!TextUtils.isEmpty(refreshDto.pullDown.bgColor))
                    mPullToRefreshLayout.getHeaderView().setBackgroundColor(
                            Color.parseColor(refreshDto.pullDown.bgColor));
                if (!TextUtils.isEmpty(refreshDto.pullDown.fontColor))
                    ((TextView) mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_text)).setTextColor(Color
                            .parseColor(refreshDto.pullDown.fontColor));
                // A height of zero keeps the header content's own layout height.
                if (refreshDto.pullDown.height != 0)
                    mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_content)
                            .setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, refreshDto.pullDown.height));
            } else {
                mPullToRefreshLayout.setEnabled(false);
            }
        } else {
            mPullToRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // This static flag makes onInterceptTouchEvent in every PagerWebView take all touches;
        // this class never clears it.
        GarlalixCruzActivity.sConsumeEvent = true;
        // Builds a call such as oTmpl.reload(); from the configured callback name.
        String executeString = new StringBuilder("oTmpl.").append(mRefreshItem.pullDown.callback).append("();").toString();
        Log.d("PullDown", "Loading " + executeString);
        Utility.executejavaScript(executeString, this, (Activity)mContext);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A false canScrollVertically(1) means the view is at its bottom, so the callback runs on
        // each scroll change while it stays there and may run several times.
        if (mRefreshItem != null && mRefreshItem.pullUp != null && mRefreshItem.pullUp.enabled && !canScrollVertically(1)) {
            String executeString = new StringBuilder("javascript:oTmpl.").append(mRefreshItem.pullUp.callback).append("();").toString();
            Utility.executejavaScript(executeString, this, (Activity)mContext);
            Log.i("Pull up", "Reached the webview end. Calling pullup callback");
        }
    }

    public PullToRefreshLayout getPullToRefreshLayout() {
        return mPullToRefreshLayout;
    }

    public void setPullToRefreshLayout(PullToRefreshLayout mPullToRefreshLayout) {
        this.mPullToRefreshLayout = mPullToRefreshLayout;
        // Makes this view the refresh listener for the layout, with a custom header layout and
        // 0.35 as the pull scroll distance.
        ActionBarPullToRefresh.from((Activity) mContext).options(Options.create().scrollDistance(.35f)
                .headerLayout(R.layout.pull_to_refresh_header).build()).allChildrenArePullable().listener(this)
                .setup(mPullToRefreshLayout);
        // Stays off until setUpPullToRefresh enables pull-down.
        mPullToRefreshLayout.setEnabled(false);

    }

    public void completeRefresh() {
        // Only a refresh in progress is completed, so calling this while idle does nothing.
        if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
            mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return GarlalixCruzActivity.sConsumeEvent ? true : super.onInterceptTouchEvent(ev);
    }
}
