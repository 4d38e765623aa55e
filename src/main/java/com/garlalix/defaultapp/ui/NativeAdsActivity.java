package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.garlalix.defaultapp.io.AdsWebviewClient;
import com.garlalix.defaultapp.util.Utility;

/**
 * Full-screen interstitial shown when no AdMob interstitial is available: the "ADPAGE" extra is
 * the HTML of the ad page. Ad clicks go through AdsWebviewClient.
 */
public class NativeAdsActivity extends BaseActivity {

    public static final String ADPAGE = "ADPAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setActivity(NativeAdsActivity.class);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AdsWebviewClient(this, null));
        setContentView(webView);
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra(ADPAGE), "text/html", "UTF-8", null);
    }
}
