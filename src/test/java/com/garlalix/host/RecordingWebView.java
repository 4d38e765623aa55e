package com.garlalix.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The host's WebView: Robolectric's, which keeps only the last URL a page was given, and also every
 * URL in order, so that a check finds the app's answer among what the page was told since a
 * request (a timer of the app may load its own call in between). Set in robolectric.properties.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> mLoaded = Collections.synchronizedList(new ArrayList<>());

    /** What the app last passed to WebView.setWebContentsDebuggingEnabled. */
    public static boolean sContentsDebugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        sContentsDebugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        mLoaded.add(url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}
