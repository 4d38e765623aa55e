package com.garlalix.defaultapp.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.SectionHTMLJSONMerger;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;

/**
 * Shows the section menu of a sections url ("<base>/sections/<catId>") in a dialog, for apps whose
 * section style is neither the sliding menu "1" nor "2". Links in it go to the activity's handler
 * and close the dialog.
 */
public class SectionTemplateController {

    private static final String TAG = SectionTemplateController.class.getSimpleName();
    private Activity mActivity;
    private Handler mHandler;
    private Dialog mDialog;

    public SectionTemplateController(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Merges the section page of the url's category and shows it.
     */
    public void show(String sectionUrl) {
        String[] paths = sectionUrl.split("\\?")[0].split("/");
        final String catId = paths[paths.length - 1];
        Log.d(TAG, "Section dialog for " + catId);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new SectionHTMLJSONMerger(mActivity).createAndMergeSectionPage(catId);
            }

            @Override
            protected void onPostExecute(String html) {
                if (!mActivity.isFinishing()) {
                    showDialog(html);
                }
            }
        }.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showDialog(String html) {
        WebView webView = new WebView(mActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebViewChromeHelper(mActivity));
        webView.setWebViewClient(new WebViewHelper(mActivity, mHandler) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mDialog.dismiss();
                return super.shouldOverrideUrlLoading(view, url, mHandler);
            }
        });
        webView.loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
                html, "text/html", "UTF-8", null);

        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mDialog.show();
        // The section event is done once the dialog shows, as it is for the sliding menu.
        GarlalixCruzActivity.sConsumeEvent = false;
    }
}
