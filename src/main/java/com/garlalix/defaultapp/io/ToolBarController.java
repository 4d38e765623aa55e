package com.garlalix.defaultapp.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

/**
 * Drives one toolbar web view ("top" or "bottom"): loads the toolbar template of that position,
 * shows or hides it per its settings and hands it the page context. Links in the toolbar go to the
 * activity's handler like links in pages.
 */
public class ToolBarController {
    private static final String TAG = ToolBarController.class.getSimpleName();
    private static final String DISPLAY_BLOCK = "block";
    public PagerWebView webView;
    private Activity mActivity;
    private Handler mHandler;
    private String mPosition;
    private Template mTemplate;
    private ToolbarSetting mToolbarSetting;

    public ToolBarController(Activity activity, PagerWebView webView, Handler handler, String position) {
        mActivity = activity;
        mHandler = handler;
        mPosition = position;
        this.webView = webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setWebView(PagerWebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        // WebViewHelper tells toolbar links by these tags.
        webView.setTag(BaseActivity.TOP.equals(mPosition) ? WebViewHelper.TOPWEB : WebViewHelper.BOTTOMWEB);
        webView.setWebChromeClient(new WebViewChromeHelper(mActivity));
        webView.setWebViewClient(new WebViewHelper(mActivity, mHandler) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url, mHandler);
            }
        });
    }

    public ToolbarSetting getToolbarSetting() {
        return mToolbarSetting;
    }

    /**
     * Loads the toolbar again with the template already found (for instance after a rotation).
     */
    public void loadToolbar() {
        loadToolbar(false);
    }

    /**
     * With refresh, the toolbar template of this position is looked up again in the templates.
     */
    public void loadToolbar(boolean refresh) {
        if (refresh || mTemplate == null) {
            mTemplate = findTemplate();
            mToolbarSetting = mTemplate != null ? mTemplate.toolbarSetting : null;
        }
        if (mTemplate == null) {
            webView.setVisibility(View.GONE);
            return;
        }
        Log.d(TAG, "Loading " + mPosition + " toolbar " + mTemplate.name);
        webView.loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
                mTemplate.data, "text/html", "UTF-8", null);
        setVisibility();
    }

    private Template findTemplate() {
        for (Template template : TemplateManager.getInstance(mActivity).getToolbarTemplates().values()) {
            if (template.toolbarSetting != null && mPosition.equalsIgnoreCase(getPosition(template.toolbarSetting))) {
                return template;
            }
        }
        return null;
    }

    private String getPosition(ToolbarSetting setting) {
        return BaseActivity.IS_TABLET ? setting.tablet.position : setting.smartphone.position;
    }

    private String getDisplay(ToolbarSetting setting) {
        return BaseActivity.IS_TABLET ? setting.tablet.display : setting.smartphone.display;
    }

    /**
     * Settings the page registered for this toolbar (handled in the activity's update).
     */
    public void upadateRegSetting(ToolbarSetting setting, String position) {
        mPosition = position;
        mToolbarSetting = setting;
        if (mTemplate != null) {
            mTemplate.toolbarSetting = setting;
        }
        setVisibility();
    }

    /**
     * Shows the toolbar when its settings display it on this device ("block"), else hides it.
     */
    public void setVisibility() {
        if (mToolbarSetting != null && DISPLAY_BLOCK.equalsIgnoreCase(getDisplay(mToolbarSetting))) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    public void bringToFront() {
        webView.bringToFront();
    }

    /**
     * Hands the toolbar the context of the page shown.
     */
    public void loadurl(String context) {
        Utility.executejavaScript(mActivity.getString(R.string.js_set_context, context), webView, mActivity);
    }
}
