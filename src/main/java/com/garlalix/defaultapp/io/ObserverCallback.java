package com.garlalix.defaultapp.io;

import android.os.Bundle;

/**
 * Receives the application-wide notifications a PagerWebView observes. The bundle carries the
 * published event under "publish".
 */
public interface ObserverCallback {

    public void handleCallback(Bundle bundle);
}
