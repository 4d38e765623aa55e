package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

/**
 * Shows the page data handed over by PagerFragment.handlePdf: the "json" extra (the page's json,
 * or its merged template) is loaded into the pdf_webview, with the "pdf_url" extra as its base URL.
 */
public class PdfWebviewActivity extends BaseActivity {

    private static final String TAG = PdfWebviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_webview);
        Utility.setActivity(PdfWebviewActivity.class);

        String json = getIntent().getStringExtra(PagerFragment.JSON_DATA);
        String pdfUrl = getIntent().getStringExtra(PagerFragment.PDF_URL);
        Log.d(TAG, "pdf url: " + pdfUrl);

        WebView webView = (WebView) findViewById(R.id.pdf_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(pdfUrl, json, "text/html", "UTF-8", null);
    }
}
